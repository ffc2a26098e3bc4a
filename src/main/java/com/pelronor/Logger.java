/*
 * Routes engine messages to android.util.Log by kind, with a fallback tag and null-safe text;
 * priority counts only for debug output.
 */
package com.pelronor;

import android.util.Log;

/**
 * Engine log. Kind 0 is information, 1 debug output (written only while debugEnabled is set),
 * 2 an error.
 */
public class Logger {
    private static final String TAG = "MDEngine";

    public static boolean debugEnabled = false;

    public static void log(String tag, int kind, String msg, int priority) {
        String t = tag == null || tag.isEmpty() ? TAG : tag;
        // String.valueOf turns a null msg into the text "null" instead of throwing.
        String m = String.valueOf(msg);
        if (kind == 2) {
            Log.e(t, m);
        } else if (kind == 1) {
            if (debugEnabled) {
                // A priority outside Log.VERBOSE..Log.ASSERT, such as 0, falls back to Log.DEBUG.
                Log.println(priority >= Log.VERBOSE && priority <= Log.ASSERT ? priority : Log.DEBUG, t, m);
            }
        } else {
            Log.i(t, m);
        }
    }
}
