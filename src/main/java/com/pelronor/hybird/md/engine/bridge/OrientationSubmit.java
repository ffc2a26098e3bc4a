package com.pelronor.hybird.md.engine.bridge;

/**
 * 由 activity 实现，应用页面要求的屏幕方向
 */
public interface OrientationSubmit {
    void submit(int orientation);
}
