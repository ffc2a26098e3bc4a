/*
 * Stand-in for the face-verification and OCR SDK that the app bundles and that cannot be had
 * here. Called members only.
 * Host customisation of the SDK's screens.
 */
package com.veldavan.face.api;

public interface IDTUIListener {
    boolean onIsPageScanCloseImageLeft();
}
