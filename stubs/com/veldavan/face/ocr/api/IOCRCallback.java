/*
 * Stand-in for the face-verification and OCR SDK that the app bundles and that cannot be had
 * here. Called members only.
 * Starts (or restarts) the identification of a captured document.
 */
package com.veldavan.face.ocr.api;

import android.content.Context;

public interface IOCRCallback {
    void startOCRIdentify(Context verifyContext, String token);
}
