/*
 * Public fields of a download request, with every flag off by default.
 */
package com.pelronor.hybird.md.engine.entity;

/**
 * md.download 的参数
 */
public class MDDownload {
    public String url;
    public String savePath;
    public boolean allowUrlEncode;
    public boolean report;
}
