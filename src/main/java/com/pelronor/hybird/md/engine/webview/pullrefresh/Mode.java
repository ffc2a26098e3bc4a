/*
 * Two constant values that select the pull-to-refresh setting; no behaviour lives here.
 */
package com.pelronor.hybird.md.engine.webview.pullrefresh;

/**
 * 下拉刷新模式：NONE 关闭，BOTH 开启
 */
public enum Mode {
    NONE,
    BOTH
}
