/*
 * Getters over the private md_privacy preferences file, which is opened through the application
 * context; the class has no setters.
 */
package com.pelronor;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Preferences of the privacy and statistics state ("app_key", "notFirstPermission").
 */
public class PrivacyPrefs {
    private static final String NAME = "md_privacy";
    private final SharedPreferences preferences;

    public PrivacyPrefs(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    /**
     * The boxed Boolean is never null, because getBoolean returns a primitive.
     */
    public Boolean get(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }
}
