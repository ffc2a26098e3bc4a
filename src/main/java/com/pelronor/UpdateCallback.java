/*
 * Contract for the version check's outcome and the dismissal signal, with getActivity supplying an
 * Activity to the caller.
 */
package com.pelronor;

import android.app.Activity;

/**
 * Answer of the app's own version check: code 0 when a newer version was offered, the server's
 * reply as msg and the address asked as url.
 */
public interface UpdateCallback {
    void onUpdateResult(int code, String msg, String url);

    void onDismiss();

    Activity getActivity();
}
