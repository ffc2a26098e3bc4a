/*
 * Single-method hook; an implementation reports through the MDLoadCallback argument that it has
 * finished with the web view.
 */
package com.pelronor;

import com.pelronor.hybird.md.engine.webview.MDWebview;

/**
 * Hook set by a host app: prepares the web view before a url loads, then calls back.
 */
public interface ReWebview {
    void loadWithCallback(MDWebview webview, MDLoadCallback callback);
}
