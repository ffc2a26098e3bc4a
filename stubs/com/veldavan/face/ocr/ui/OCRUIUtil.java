/*
 * Stand-in for the face-verification and OCR SDK that the app bundles and that cannot be had
 * here. Called members only.
 * Icons of the OCR screens: the host's drawable, else the default resource.
 */
package com.veldavan.face.ocr.ui;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

public class OCRUIUtil {
    public static void setViewDrawable(View view, Drawable drawable) {
        if (view == null || drawable == null) {
            return;
        }
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(drawable);
        } else {
            view.setBackground(drawable);
        }
    }

    public static void setViewDrawable(View view, Drawable drawable, int defaultResId) {
        if (view == null) {
            return;
        }
        if (drawable != null) {
            setViewDrawable(view, drawable);
        } else if (view instanceof ImageView) {
            ((ImageView) view).setImageResource(defaultResId);
        } else {
            view.setBackgroundResource(defaultResId);
        }
    }
}
