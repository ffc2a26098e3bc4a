/*
 * Adapts UpdateCallback to the bridge's names: onDismiss forwards to onUpdateCancelled and
 * getActivity to getHostActivity, so subclasses implement those two plus onUpdateResult.
 */
package com.pelronor;

import android.app.Activity;

/**
 * The update callback under the names the page bridge uses.
 */
public abstract class MicroAppUpdateListener implements UpdateCallback {

    public abstract void onUpdateCancelled();

    public abstract Activity getHostActivity();

    @Override
    public void onDismiss() {
        onUpdateCancelled();
    }

    @Override
    public Activity getActivity() {
        return getHostActivity();
    }
}
