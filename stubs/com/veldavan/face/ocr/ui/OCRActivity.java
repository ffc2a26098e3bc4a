/*
 * Stand-in for the face-verification and OCR SDK that the app bundles and that cannot be had
 * here. Called members only.
 * The activity that hosts the OCR screens.
 */
package com.veldavan.face.ocr.ui;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

public class OCRActivity extends Activity {
    /**
     * fullScreen hides the status bar; lightBar asks for dark status bar text.
     */
    public void fixStatusBar(boolean fullScreen, boolean lightBar) {
        if (fullScreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        View decor = getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(lightBar ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }
}
