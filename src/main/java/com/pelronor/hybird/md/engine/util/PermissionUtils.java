/*
 * Runtime permission requests with a callback. requestPermissions asks only for permissions not
 * yet granted and parks the listener in a static map under its request code. The host activity
 * must forward its onRequestPermissionsResult here so the listener is taken out and told the
 * outcome. A listener whose code never gets a result stays in the map.
 */
package com.pelronor.hybird.md.engine.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 运行时权限：按请求码记住监听，在 activity 的权限结果中回调
 */
public class PermissionUtils {

    public interface OnPermissionListener {
        void onPermissionGranted();

        void onPermissionDenied(String[] deniedPermissions);
    }

    /**
     * Keyed by request code, so a second request with the same code before the first result
     * replaces the first listener, which is then never called.
     */
    private static final Map<Integer, OnPermissionListener> listeners = new HashMap<>();

    /**
     * 已全部授予时直接回调；context 不是 activity 时按未授予回调
     */
    public static void requestPermissions(Context context, int requestCode, String[] permissions,
                                          OnPermissionListener listener, Object explain) {
        // Only the permissions still missing are requested, and null entries are ignored.
        String[] denied = getDeniedPermissions(context, permissions);
        if (denied.length == 0) {
            listener.onPermissionGranted();
            return;
        }
        if (!(context instanceof Activity)) {
            listener.onPermissionDenied(denied);
            return;
        }
        // Stored before the system request so the result callback can find it.
        listeners.put(requestCode, listener);
        ActivityCompat.requestPermissions((Activity) context, denied, requestCode);
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // remove makes each listener one-shot; a repeated or unknown result code is ignored.
        OnPermissionListener listener = listeners.remove(requestCode);
        if (listener == null) {
            return;
        }
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            // A missing grant entry counts as denied, e.g. when the results come back empty
            // because the request was cancelled.
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        if (denied.isEmpty()) {
            listener.onPermissionGranted();
        } else {
            listener.onPermissionDenied(denied.toArray(new String[0]));
        }
    }

    public static String[] getDeniedPermissions(Context context, String[] permissions) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (permission != null && ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied.toArray(new String[0]);
    }
}
