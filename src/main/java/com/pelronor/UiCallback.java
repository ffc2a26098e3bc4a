/*
 * Declares start and result notifications plus access to the host Activity.
 */
package com.pelronor;

import android.app.Activity;

public interface UiCallback
{

    void onStart();

    void onResult(int result, String msg);

    Activity getActivity();

}
