/*
 * String key-value storage on Android SharedPreferences, split into one public file shared by all
 * pages and a private file for each running micro-app. Every call reopens the file by name through
 * preferences, so the private file is chosen at call time from the activity on top of the stack,
 * not when the object is built. Instance methods use the flag given at construction, the overloads
 * taking isPrivate override it for one call, and the static saveData and getData always use the
 * public file.
 */
package com.pelronor.hybird.md.engine.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSONObject;
import com.pelronor.PreferenceStore;
import com.pelronor.hybird.md.engine.context.MDApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * 字符串键值存储。公共存储所有页面共用；私有存储（true）属于正在运行的微应用，
 * 由栈顶 activity 启动参数 paramsWhat 中的 identifier 或 alias 区分，主应用为 main
 */
public class MDSharedPreference implements PreferenceStore {
    private static final String PUBLIC_NAME = "md_preference";
    private static final String PRIVATE_PREFIX = "md_preference_";

    /**
     * Fixed at construction and used by every PreferenceStore method of this instance.
     */
    private final boolean isPrivate;

    public MDSharedPreference(Context context) {
        this(context, false);
    }

    public MDSharedPreference(Context context, boolean isPrivate) {
        // The context argument is not kept; each call supplies its own.
        this.isPrivate = isPrivate;
    }

    public static void saveData(Context context, String key, String value) {
        // apply writes asynchronously and reports nothing, unlike put below, which commits
        // synchronously and returns whether it succeeded.
        preferences(context, false).edit().putString(key, value).apply();
    }

    public static String getData(Context context, String key) {
        // A missing key gives null.
        return preferences(context, false).getString(key, null);
    }

    @Override
    public String get(Context context, String key) {
        return get(context, key, isPrivate);
    }

    public String get(Context context, String key, boolean isPrivate) {
        return preferences(context, isPrivate).getString(key, null);
    }

    @Override
    public Map<String, String> getAll(Context context) {
        Map<String, String> all = new HashMap<>();
        for (Map.Entry<String, ?> entry : preferences(context, isPrivate).getAll().entrySet()) {
            // String.valueOf turns a null value into "null" and any non-string value into its text
            // form.
            all.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return all;
    }

    @Override
    public boolean put(Context context, String key, String value) {
        return put(context, key, value, isPrivate);
    }

    public boolean put(Context context, String key, String value, boolean isPrivate) {
        // commit blocks until the write finishes and returns whether it succeeded.
        return preferences(context, isPrivate).edit().putString(key, value).commit();
    }

    @Override
    public boolean remove(Context context, String key) {
        return remove(context, key, isPrivate);
    }

    public boolean remove(Context context, String key, boolean isPrivate) {
        return preferences(context, isPrivate).edit().remove(key).commit();
    }

    @Override
    public boolean removeAll(Context context) {
        return removeAll(context, isPrivate);
    }

    public boolean removeAll(Context context, boolean isPrivate) {
        // Clears only the single file selected by isPrivate.
        return preferences(context, isPrivate).edit().clear().commit();
    }

    private static SharedPreferences preferences(Context context, boolean isPrivate) {
        // Example: a top activity with identifier "abc" uses the file "md_preference_abc", and one
        // with no launch params uses "md_preference_main".
        String name = isPrivate ? PRIVATE_PREFIX + runningAppId() : PUBLIC_NAME;
        // Files are opened in MODE_PRIVATE through the application context, and the system hands
        // back one shared instance per file name.
        return context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static String runningAppId() {
        Activity top = MDApplication.getStack() == null ? null : MDApplication.getStack().getTopActivity();
        String params = top == null ? null : top.getIntent().getStringExtra("paramsWhat");
        if (!MDTextUtil.isEmpty(params)) {
            // paramsWhat is parsed as a JSON object; identifier is preferred, and alias is used
            // only when identifier is empty.
            JSONObject json = JSONObject.parseObject(params);
            String id = json.getString("identifier");
            if (MDTextUtil.isEmpty(id)) {
                id = json.getString("alias");
            }
            if (!MDTextUtil.isEmpty(id)) {
                return id;
            }
        }
        // No stack, no top activity, no params, or neither key set all fall back to "main", so the
        // main app and pages without params share one private file.
        return "main";
    }
}
