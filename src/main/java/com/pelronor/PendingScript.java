/*
 * Pairs a WebView with script text so that one Handler message can carry both to delayed
 * evaluation.
 */
package com.pelronor;

import com.pelronor.hybird.md.engine.webview.MDWebview;

public class PendingScript {
    public MDWebview webview;
    public String script;

    public PendingScript(MDWebview webview, String script) {
        this.webview = webview;
        this.script = script;
    }
}
