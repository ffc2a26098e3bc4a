/*
 * Holds one lazily created MDSharedPreference wrapper for generic string entries and the
 * wdgVersion value, forwarding each call with the caller's Context.
 */
package com.pelronor;

import android.content.Context;
import android.text.TextUtils;

import com.pelronor.hybird.md.engine.util.MDSharedPreference;

public class WdgVersionStore {
    static WdgVersionStore instance;
    MDSharedPreference preferences;
    Context context;

    /**
     * Double-checked creation: only the first call's Context builds the instance; later Contexts
     * are ignored here and only reach the forwarded methods.
     */
    public static WdgVersionStore getInstance(Context context) {
        if (instance == null) {
            synchronized (WdgVersionStore.class) {
                if (instance == null) {
                    instance = new WdgVersionStore(context);
                }
            }
        }
        return instance;
    }

    public WdgVersionStore(Context context) {
        this.context = context;
        preferences = new MDSharedPreference(context);
    }

    public String getString(Context context, String key) {
        return preferences.get(context,key);
    }

    public boolean putString(Context context, String key, String value) {
        return preferences.put(context,key, value);
    }

    public boolean removeString(Context context, String key) {
        return preferences.remove(context,key);
    }

    public boolean removeAll(Context context) {
        return preferences.removeAll(context);
    }

    public String getWdgVersion(Context context) {
        return preferences.get(context, "wdgVersion");
    }

    /**
     * Null or empty versions return false without writing; others are stored under "wdgVersion".
     */
    public boolean setWdgVersion(Context context, String wdgVersion) {
        if (TextUtils.isEmpty(wdgVersion)) {
            return false;
        } else return preferences.put(context, "wdgVersion", wdgVersion);
    }

}
