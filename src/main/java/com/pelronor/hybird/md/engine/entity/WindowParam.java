/*
 * One parameter model serves windows, frames and frame groups. Defaults allow scrolling, the
 * vertical scrollbar and swipe-back, while every other flag starts off and every other reference
 * starts null.
 */
package com.pelronor.hybird.md.engine.entity;

import com.google.gson.JsonElement;

import java.util.List;
import java.util.Map;

/**
 * window、frame、frame 组的参数
 */
public class WindowParam {
    public String name;
    public String url;
    public String realUrl;
    public JsonElement pageParam;
    public String mdpageParams;
    public String bgColor;
    public Rect rect;
    /**
     * Children use this same class, so a group can hold frames that hold further frames.
     */
    public List<WindowParam> frames;
    public int index;
    public boolean scrollEnabled = true;
    public boolean allowEdit;
    public boolean bounces;
    public boolean windowBounces;
    public boolean hScrollBarEnabled;
    public boolean vScrollBarEnabled = true;
    public boolean scaleEnabled;
    public boolean slidBackEnabled = true;
    public Map<String, String> header;
    public MDProgress progress;
    public WindowAnimation animation;
    public NavigationBar navigationBar;

    /**
     * frame 的位置与大小（dp），w、h 为 0 时铺满
     */
    public static class Rect {
        public int x;
        public int y;
        public int w;
        public int h;
    }
}
