package com.pelronor.hybird.md.engine.util;

import android.content.Context;

public class AppInfoUtil {
    /**
     * targetSdkVersion 不低于 30（分区存储）
     */
    public static boolean isTargetOverOrThirty(Context context) {
        return context.getApplicationInfo().targetSdkVersion >= 30;
    }
}
