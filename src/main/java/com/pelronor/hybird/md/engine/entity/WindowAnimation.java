/*
 * Open-animation settings with a 300 ms default duration. type has a getter and a setter, while
 * subType and duration have only getters, though every field is public.
 */
package com.pelronor.hybird.md.engine.entity;

/**
 * 窗口打开动画：type 如 push、movein、fade，subType 为方向 from_right、from_left、from_top、from_bottom
 */
public class WindowAnimation {
    public String type;
    public String subType;
    public long duration = 300;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSubType() {
        return subType;
    }

    public long getDuration() {
        return duration;
    }
}
