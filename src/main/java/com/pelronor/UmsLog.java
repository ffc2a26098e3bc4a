/*
 * Writes an error line prefixed with the reporting class's simple name, as "SimpleName: msg".
 */
package com.pelronor;

import android.util.Log;

/**
 * Error log of the usage statistics helpers, tagged with the reporting class.
 */
public class UmsLog {
    public static void e(String tag, Class<?> clazz, String msg) {
        Log.e(tag, clazz.getSimpleName() + ": " + msg);
    }
}
