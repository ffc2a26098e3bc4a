/*
 * Stand-in for the face-verification and OCR SDK that the app bundles and that cannot be had
 * here. Called members only.
 * The host's customisation of the document screens: none here, so the SDK's defaults apply.
 */
package com.veldavan.face.ocr;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class OCRCustomConfigUtil {
    /** The document page's style. */
    public static class DocConfig {
        public float getTakePhotoCoverAlpha() {
            return 0.8f;
        }

        public int getTakePhotoTipColor(Context context, int defaultColorRes) {
            return context.getResources().getColor(defaultColorRes);
        }
    }

    private static final DocConfig docConfig = new DocConfig();

    public static DocConfig getDocConfig() {
        return docConfig;
    }

    public static Drawable getOCRTakePhotoIcon() {
        return null;
    }

    public static Drawable getOCRConfirmIcon() {
        return null;
    }

    public static Drawable getOCRRetakeTakeIcon() {
        return null;
    }

    public static Drawable getOCRTakePhotoExitIcon() {
        return null;
    }

    public static Drawable getOCRFlashOffIcon() {
        return null;
    }

    public static Drawable getOCRFlashOnIcon() {
        return null;
    }
}
