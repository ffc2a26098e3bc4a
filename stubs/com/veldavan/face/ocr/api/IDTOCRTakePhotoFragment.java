/*
 * Stand-in for the face-verification and OCR SDK that the app bundles and that cannot be had
 * here. Called members only.
 * Contract between the SDK's capture flow and the document photo screen.
 */
package com.veldavan.face.ocr.api;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.view.SurfaceView;

import com.veldavan.face.api.IDTUICallBack;
import com.veldavan.face.ocr.OCRConst;

public interface IDTOCRTakePhotoFragment {

    interface ITakePhotoCallback {
        void onClickTakePhoto();

        void onClickConfirmPhoto(Bitmap picture, RectF rect);

        void onClickClose();

        void reTakePhoto();

        boolean switchFlash(boolean open);

        OCRConst.OCRStage getStage();

        SurfaceView getSurfaceView();
    }

    void setOCRCallback(ITakePhotoCallback callback);

    void setTakenPicture(Bitmap picture);

    void onSurfaceChanged(double width, double height);

    void onVerifyBegin();

    void onVerifyEnd();

    boolean onMessageBoxShow(String title, String message, String buttonStyle, String certainInfo,
                             String cancelInfo, IDTUICallBack.MessageBoxCallBack callback);

    boolean onBackPressed();
}
