/*
 * Drives the page lifecycle of MDWebview pages. onPageStarted and onPageFinished record the
 * current page; onPageFinished also injects the scripts and sends ACTION_HTML_LOAD_FINISH through
 * LocalBroadcastManager. onReceivedError sends the same action with the load-error extra, so
 * receivers tell the two apart by BaseLoadedFinish.EXTRA_LOAD_ERROR. The recorded page is what
 * setProgress uses.
 */
package com.pelronor;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelronor.hybird.md.engine.ui.BaseLoadedFinish;
import com.pelronor.hybird.md.engine.util.MDConstants;
import com.pelronor.hybird.md.engine.webview.MDWebview;

/**
 * Once a page has loaded it gets window.md (JsBootstrap.bootstrapScript), its window and frame
 * information and onViewCreate, and the activity hears that the page loaded. Addresses other than
 * http, https and file open in the app that handles them.
 */
public class MDWebViewClient extends WebViewClient {
    private final Context context;
    /**
     * Last page seen by onPageStarted or onPageFinished; null until the first page starts, which
     * setProgress checks.
     */
    private MDWebview webview;

    public MDWebViewClient(Context context) {
        this.context = context;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // The cast requires this client to be set only on MDWebview; any other WebView throws
        // ClassCastException.
        webview = (MDWebview) view;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        MDWebview page = (MDWebview) view;
        webview = page;
        // Evaluated first, so window.md is set up before the pending, onViewCreate and onViewOpen
        // scripts that follow.
        ScriptUtil.evaluateScript(page, JsBootstrap.bootstrapScript);
        // pendingScript is read but not cleared here, so it is injected into every page that
        // finishes while it is set.
        if (JsBootstrap.pendingScript != null) {
            ScriptUtil.evaluateScript(page, JsBootstrap.pendingScript);
        }
        page.onPageFinished();
        ScriptUtil.evaluateScript(page, JsBootstrap.onViewCreateScript);
        // Only pages shown as windows get onViewOpen; frames get onViewCreate alone.
        if (page.isWindow()) {
            ScriptUtil.evaluateScript(page, JsBootstrap.onViewOpenScript);
        }
        // Sent last, after every script call has been issued.
        LocalBroadcastManager.getInstance(view.getContext()).sendBroadcast(new Intent(MDConstants.ACTION_HTML_LOAD_FINISH));
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Failing subresources such as images are ignored; only a failing main document reports
        // the load as finished with an error.
        if (request.isForMainFrame()) {
            LocalBroadcastManager.getInstance(view.getContext()).sendBroadcast(
                    new Intent(MDConstants.ACTION_HTML_LOAD_FINISH).putExtra(BaseLoadedFinish.EXTRA_LOAD_ERROR, true));
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets the WebView load web and file addresses itself.
        if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://")) {
            return false;
        }
        try {
            // Other schemes, such as tel: or mailto:, go to whatever app handles them; with none
            // installed the failure is only logged, and returning true keeps the page where it is.
            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Logger.log("", 2, "无法打开：" + url, 0);
        }
        return true;
    }

    /**
     * Shows the load progress in the page's window when the window asked for one.
     */
    public void setProgress(int progress) {
        // Any of the three missing, meaning no page yet, no progress bar asked for or no window,
        // skips the call.
        if (webview != null && webview.getMdProgress() != null && webview.getMDWindow() != null) {
            webview.getMDWindow().showProgress(progress);
        }
    }
}
