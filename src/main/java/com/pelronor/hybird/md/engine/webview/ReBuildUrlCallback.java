/*
 * Receives the rewritten address from a ReBuildUrl implementation.
 */
package com.pelronor.hybird.md.engine.webview;

public interface ReBuildUrlCallback {
    void onSucess(String url);
}
