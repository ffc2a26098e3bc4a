/*
 * Callback for engine state changes, with four int states from 0 to 3 and separate finish and
 * cancel notifications.
 */
package com.pelronor;

public interface StateListener {
    static final int STATE_IDLE= 0;
    static final int STATE_ACTIVE = 1;
    static final int STATE_DONE= 2;
    static final int STATE_FAILED= 3;

    void onStateChanged(int newState, boolean winked);
    void onFinish();
    void onCancel();
}
