package com.pelronor.hybird.md.engine.util;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.view.WindowManager;

/**
 * 屏幕亮度，0–255
 */
public class MDBrightnessUtil {

    /**
     * 页面设置过的窗口亮度，否则为系统亮度
     */
    public static float getScreenBrightness(Context context) {
        if (context instanceof Activity) {
            float window = ((Activity) context).getWindow().getAttributes().screenBrightness;
            if (window >= 0) {
                return window * 255;
            }
        }
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
    }

    /**
     * 设置本窗口亮度 0–1；不在此范围（或不是数）时恢复跟随系统
     */
    public static void setScreenBrightness(Activity activity, float brightness) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.screenBrightness = brightness >= 0 && brightness <= 1 ? brightness
                : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        activity.getWindow().setAttributes(lp);
    }
}
