/*
 * Switches the status bar icon color through SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, which exists only
 * from API 23. The one-argument StatusBarLightMode checks the version and returns the type to pass
 * later to StatusBarDarkMode. Any type other than TYPE_ANDROID_M makes both two-argument calls do
 * nothing.
 */
package com.pelronor.hybird.md.engine.util;

import android.app.Activity;
import android.os.Build;
import android.view.View;

/**
 * 状态栏文字颜色：light 模式为深色文字，dark 模式为浅色文字（Android 6.0 起）
 */
public class StatusBarUtils {
    public static final int TYPE_NONE = 0;
    public static final int TYPE_ANDROID_M = 3;

    /**
     * 设为深色文字，返回所用方式，不支持时为 TYPE_NONE
     */
    public static int StatusBarLightMode(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return TYPE_NONE;
        }
        StatusBarLightMode(activity, TYPE_ANDROID_M);
        return TYPE_ANDROID_M;
    }

    public static void StatusBarLightMode(Activity activity, int type) {
        if (type == TYPE_ANDROID_M) {
            View decor = activity.getWindow().getDecorView();
            // OR-ing keeps any other system UI flags already set.
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    public static void StatusBarDarkMode(Activity activity, int type) {
        if (type == TYPE_ANDROID_M) {
            View decor = activity.getWindow().getDecorView();
            // Clears only the light-bar bit and leaves the other flags as they are.
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }
}
