/*
 * Signals that ReWebview.loadWithCallback has finished with the web view.
 */
package com.pelronor;

public interface MDLoadCallback {
    void onComplete();
}
