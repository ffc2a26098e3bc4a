/*
 * Stand-in for the face-verification and OCR SDK that the app bundles and that cannot be had
 * here. Called members only.
 * Stages of the document capture.
 */
package com.veldavan.face.ocr;

public class OCRConst {
    public enum OCRStage {
        DTFOCRVerifyFront,
        DTFOCRVerifyBack
    }
}
