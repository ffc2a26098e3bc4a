/*
 * Sets a view's background from a web-style color string, adding short #rgb support on top of
 * Color.parseColor.
 */
package com.pelronor.hybird.md.engine.util;

import android.graphics.Color;
import android.view.View;

public class MDViewUtil {
    /**
     * 颜色为 transparent、#rgb、#rrggbb 或 #aarrggbb；无法识别的颜色不改变背景
     */
    public static void setViewBackground(View view, String color) {
        if (view == null || MDTextUtil.isEmpty(color)) {
            return;
        }
        // "transparent" is matched before trimming, so the word with surrounding spaces goes on to
        // parseColor and is logged as unrecognised.
        if ("transparent".equalsIgnoreCase(color)) {
            view.setBackgroundColor(Color.TRANSPARENT);
            return;
        }
        String c = color.trim();
        if (c.length() == 4 && c.charAt(0) == '#') {
            // Each digit is doubled, e.g. "#f0a" becomes "#ff00aa", which parseColor accepts.
            c = "#" + c.charAt(1) + c.charAt(1) + c.charAt(2) + c.charAt(2) + c.charAt(3) + c.charAt(3);
        }
        try {
            view.setBackgroundColor(Color.parseColor(c));
        } catch (IllegalArgumentException e) {
            MDModlueUtil.log("无法识别的颜色：" + color);
        }
    }
}
