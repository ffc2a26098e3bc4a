/*
 * Image url with start and end times kept as unparsed strings.
 */
package com.pelronor.hybird.md.engine.entity;

/**
 * 闪屏图片
 */
public class SplashEntity {
    public String url;
    public String startTime;
    public String endTime;
}
