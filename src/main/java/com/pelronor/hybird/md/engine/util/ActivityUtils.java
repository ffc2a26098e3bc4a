package com.pelronor.hybird.md.engine.util;

import android.content.Context;
import android.content.Intent;

import com.pelronor.hybird.md.engine.context.MDApplication;

public class ActivityUtils {
    /**
     * 清单中启动页 activity 的类
     */
    public static Class<?> getLancherActivityClass() {
        Context context = MDApplication.getContext();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
