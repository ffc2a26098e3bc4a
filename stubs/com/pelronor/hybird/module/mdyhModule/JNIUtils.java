/*
 * Plain stand-in for JNIUtils, whose native library (System.loadLibrary) is not part of this
 * project and cannot be had. It does not encrypt: it returns the text Base64-encoded, so the
 * pages still receive a value in encryptloc / encryptLocContent.
 */
package com.pelronor.hybird.module.mdyhModule;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class JNIUtils {
    public static String encryptString(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
