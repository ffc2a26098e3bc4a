/*
 * Stand-in for the face-verification and OCR SDK that the app bundles and that cannot be had
 * here. Called members only.
 * Base of the OCR screens: inflates getLayoutID() into mRootView, then initView().
 */
package com.veldavan.face.ocr.ui.Fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.veldavan.face.ocr.ui.OCRActivity;

public abstract class OCRBaseFragment extends Fragment {
    protected View mRootView;

    public abstract int getLayoutID();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(getLayoutID(), container, false);
        initView();
        return mRootView;
    }

    public void initView() {
    }

    public View findViewById(int id) {
        return mRootView == null ? null : mRootView.findViewById(id);
    }

    public OCRActivity getOCRActivity() {
        return (OCRActivity) getActivity();
    }

    public boolean onBackPressed() {
        return false;
    }
}
