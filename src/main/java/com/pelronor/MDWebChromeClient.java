/*
 * Forwards WebView load progress, 0 to 100, to MDWebview.setProgress; other WebView types get only
 * the default handling.
 */
package com.pelronor;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.pelronor.hybird.md.engine.webview.MDWebview;

/**
 * Hands the page's load progress to the web view.
 */
public class MDWebChromeClient extends WebChromeClient {
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        if (view instanceof MDWebview) {
            ((MDWebview) view).setProgress(newProgress);
        }
    }
}
