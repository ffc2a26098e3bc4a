/*
 * Wraps an MDSharedPreference created with the flag true and forwards each call with the caller's
 * Context; overloads with a boolean pass it straight through. The context field is kept, but the
 * methods use their own argument. The wdgVersion string has its own getter and setter on a fixed
 * key.
 */
package com.pelronor;

import android.content.Context;
import android.text.TextUtils;

import com.pelronor.hybird.md.engine.util.MDSharedPreference;

public class WdgPreferenceManager {
    static WdgPreferenceManager instance;
    MDSharedPreference preferences;
    Context context;

    public static WdgPreferenceManager getInstance(Context context) {
        instance = new WdgPreferenceManager(context);
        return instance;
    }

    public WdgPreferenceManager(Context context) {
        this.context = context;
        // The second argument true differs from WdgVersionStore, which builds its preference
        // without it.
        preferences = new MDSharedPreference(context, true);
    }

    public String getString(Context context, String key) {
        return preferences.get(context,key);
    }

    public String getString(Context context, String key, boolean b) {
        return preferences.get(context,key, b);
    }

    public boolean putString(Context context, String key, String value) {
        return preferences.put(context,key, value);
    }

    public boolean putString(Context context, String key, String value,boolean b) {
        return preferences.put(context,key, value,b);
    }

    public boolean removeString(Context context, String key) {
        return preferences.remove(context,key);
    }

    public boolean removeString(Context context, String key,boolean b) {
        return preferences.remove(context,key,b);
    }

    public boolean removeAll(Context context) {
        return preferences.removeAll(context);
    }

    public boolean removeAll(Context context,boolean b) {
        return preferences.removeAll(context, b);
    }

    public String getWdgVersion(Context context) {
        return preferences.get(context, "wdgVersion");
    }

    /**
     * Null or empty versions are rejected with false and nothing is written; otherwise the value
     * goes under the key "wdgVersion", which getWdgVersion reads.
     */
    public boolean setWdgVersion(Context context, String wdgVersion) {
        if (TextUtils.isEmpty(wdgVersion)) {
            return false;
        } else return preferences.put(context, "wdgVersion", wdgVersion);
    }


}
