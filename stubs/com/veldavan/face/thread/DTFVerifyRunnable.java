/*
 * Stand-in for the face-verification and OCR SDK that the app bundles and that cannot be had
 * here. Called members only.
 * A runnable tagged with the kind of work it does.
 */
package com.veldavan.face.thread;

public abstract class DTFVerifyRunnable implements Runnable {
    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_LOG = 1;

    public final int type;

    public DTFVerifyRunnable(int type) {
        this.type = type;
    }
}
