/*
 * Resolves a page's permission group name to Android permission strings, filtered by the app's
 * packaging configuration. The fixed table is built once, in the lazily created singleton. Each
 * getPermissions call reads the PERMISSCONTENT build-config value, Base64-decodes it, parses it as
 * PermissonParams JSON and searches its unSelect list for the group. A call returns null, an empty
 * array or the group's permissions.
 */
package com.pelronor;

import android.Manifest;
import android.content.Context;
import android.util.Base64;

import com.pelronor.hybird.md.engine.entity.PermissonParams;
import com.pelronor.hybird.md.engine.util.MDBuildConfigUtil;
import com.pelronor.hybird.md.engine.util.MDConstants;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Permission groups the pages name (CAMERA, CONTACTS, LOCATION, MICROPHONE, STORAGE, PHONE, SMS,
 * CALENDAR) mapped to Android permissions. A group the packaging platform left unselected
 * (BuildConfig PERMISS_CONTENT) maps to none; an unknown group, or an app packaged without
 * PERMISS_CONTENT, to null.
 */
public class PermissionTypeMapper {
    private static PermissionTypeMapper instance;
    /**
     * Keys are case-sensitive: "camera" is not found and gives null.
     */
    private final Map<String, String[]> groups = new HashMap<>();

    private PermissionTypeMapper() {
        groups.put("CAMERA", new String[]{Manifest.permission.CAMERA});
        groups.put("CONTACTS", new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS});
        groups.put("LOCATION", new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION});
        groups.put("MICROPHONE", new String[]{Manifest.permission.RECORD_AUDIO});
        groups.put("STORAGE", new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE});
        groups.put("PHONE", new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE});
        groups.put("SMS", new String[]{Manifest.permission.SEND_SMS});
        groups.put("CALENDAR", new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR});
    }

    public static synchronized PermissionTypeMapper getInstance() {
        if (instance == null) {
            instance = new PermissionTypeMapper();
        }
        return instance;
    }

    public String[] getPermissions(String type, Context context) {
        String[] permissions = groups.get(type);
        // Read on every call, not cached, so each lookup repeats the decode and parse below.
        String content = (String) MDBuildConfigUtil.getBuildConfigValue(context, MDConstants.PERMISSCONTENT);
        // Unknown groups and a missing or empty config both give null, so the result alone cannot
        // tell them apart.
        if (permissions == null || MDTextUtil.isEmpty(content)) {
            return null;
        }
        // new String without a charset decodes the bytes with the platform default, which is UTF-8
        // on Android.
        PermissonParams params = MDGsonUtil.getInstance().fromJson(new String(Base64.decode(content, Base64.DEFAULT)), PermissonParams.class);
        // Example: an unSelect entry with type "SMS" makes getPermissions("SMS") return an empty
        // array, while "CAMERA" still returns CAMERA.
        for (PermissonParams.permissonItem item : params.unSelect) {
            if (type.equals(item.type)) {
                // An empty array, unlike null, marks a known group that was switched off at
                // packaging.
                return new String[0];
            }
        }
        // The table's own array is returned, not a copy, so callers must not write into it or
        // later results change.
        return permissions;
    }
}
