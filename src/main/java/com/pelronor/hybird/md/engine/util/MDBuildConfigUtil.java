package com.pelronor.hybird.md.engine.util;

import android.content.Context;

public class MDBuildConfigUtil {
    /**
     * 读取应用 BuildConfig 的静态字段，没有该字段时为 null
     */
    public static Object getBuildConfigValue(Context context, String fieldName) {
        try {
            Class<?> clazz = Class.forName(context.getPackageName() + ".BuildConfig");
            return clazz.getField(fieldName).get(null);
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {
            return null;
        }
    }
}
