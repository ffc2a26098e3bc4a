/*
 * Resolves resource ids by name and type in the app's own package, using the context from
 * MDApplication so callers need not pass one. getIdentifier returns 0 when no resource matches,
 * and callers receive that 0 unchanged.
 */
package com.pelronor.hybird.md.engine.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.pelronor.hybird.md.engine.context.MDApplication;

/**
 * 按名称查找资源 id
 */
public class MDResourcesUtil {

    public static int getResDrawableID(String name) {
        return getId(name, "drawable");
    }

    public static int getResLayoutID(String name) {
        return getId(name, "layout");
    }

    public static int getResIdID(String name) {
        return getId(name, "id");
    }

    public static int getResStyleID(String name) {
        return getId(name, "style");
    }

    public static String getPackageVersion() {
        Context context = MDApplication.getContext();
        try {
            // The versionName of the running package, or null if the package lookup fails.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static int getId(String name, String type) {
        Context context = MDApplication.getContext();
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
