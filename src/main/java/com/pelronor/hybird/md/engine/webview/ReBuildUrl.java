/*
 * Receives the address to load and reports the rewritten address through the callback rather than
 * as a return value.
 */
package com.pelronor.hybird.md.engine.webview;

/**
 * 宿主可设置的钩子：加载前改写地址，改写后回调
 */
public interface ReBuildUrl {
    void loadUrl(String url, ReBuildUrlCallback callback);
}
