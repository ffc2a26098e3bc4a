/*
 * Mutable holder passed to the webview to answer one page callback.
 */
package com.pelronor.hybird.md.engine.entity;

/**
 * 回调信息：回调 id、数据、错误
 */
public class CallbackInfo {
    public String callbackId;
    public String data;
    public String error;
}
