/*
 * Two strings for the loading indicator, both null when not given.
 */
package com.pelronor.hybird.md.engine.entity;

/**
 * 页面加载进度样式：type 为 progressbar 或 circle
 */
public class MDProgress {
    public String type;
    public String color;
}
