/*
 * Stand-in for the face-verification and OCR SDK that the app bundles and that cannot be had
 * here. Called members only.
 * Localised texts: the host's override for a key (none set here), else the string resource.
 */
package com.veldavan.face.utils;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MultiLangUtils {
    private static final Map<String, String> overrides = new HashMap<>();

    public static String getDocLanguageValue(Context context, int stringResId, String key) {
        String value = overrides.get(key);
        return value != null ? value : context.getString(stringResId);
    }
}
