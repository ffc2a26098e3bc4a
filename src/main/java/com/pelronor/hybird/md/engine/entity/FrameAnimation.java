/*
 * Animation settings for a frame, defaulting to a 300 ms duration, full alpha and a scale of 1.
 * Unset translation, scale and rotation stay null.
 */
package com.pelronor.hybird.md.engine.entity;

/**
 * frame 动画：平移、缩放、旋转、透明度
 */
public class FrameAnimation {
    public String name;
    public long delay;
    public long duration = 300;
    public String curve;
    public int repeatCount;
    public boolean autoreverse;
    public float alpha = 1f;
    public Translation translation;
    public Scale scale;
    public Rotation rotation;

    public static class Translation {
        public float x;
        public float y;
    }

    public static class Scale {
        public float x = 1f;
        public float y = 1f;
    }

    public static class Rotation {
        public float degree;
    }
}
