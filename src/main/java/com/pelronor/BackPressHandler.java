/*
 * Single hook for code that handles a back-key press and reports the outcome as a boolean.
 */
package com.pelronor;

public interface BackPressHandler {
    /**
     * 处理返回键按下
     */
    boolean handleBackPress();
}
