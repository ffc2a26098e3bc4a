/*
 * Provides static helpers that send intents. They install an APK file, launch another app on a
 * page's behalf (reporting failures back through the JSBridge callback), check whether a package
 * is installed, and restart this app after finishing every activity in the MDApplication stack.
 */
package com.pelronor;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.pelronor.hybird.md.engine.bridge.JSBridge;
import com.pelronor.hybird.md.engine.context.MDApplication;
import com.pelronor.hybird.md.engine.util.MDTextUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * Installing, opening and restarting apps.
 */
public class AppRestarter {

    public static void installApk(String path, Context context) {
        File apk = new File(path);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is needed because context may be the application rather than an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        // From Android N a file URI cannot be shared with another app, so the APK is exposed
        // through the FileProvider registered under the package name plus ".fileProvider", with
        // temporary read permission. Older versions use the plain file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", apk);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(apk);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    /**
     * params: androidPkg (a package to launch) or uri (a view intent), with appParam handed on
     * as the extra "appParam". A failure answers the page {code:-1, msg}.
     */
    public static void openApp(String params, String winName, String callbackId, Context context, JSBridge bridge) {
        try {
            JSONObject json = new JSONObject(params);
            String pkg = json.optString("androidPkg");
            String uri = json.optString("uri");
            // androidPkg takes priority over uri. A package with no launch intent, or neither
            // value given, leaves intent null. For {"uri":"x"}, a view intent for x is built.
            Intent intent = !MDTextUtil.isEmpty(pkg)
                    ? context.getPackageManager().getLaunchIntentForPackage(pkg)
                    : MDTextUtil.isEmpty(uri) ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            if (intent == null) {
                bridge.excuteCallback(callbackId, null, "{\"code\":-1,\"msg\":\"应用未安装\"}");
                return;
            }
            // optString returns an empty string for a missing key, so appParam is always attached,
            // empty when the page gave none.
            intent.putExtra("appParam", json.optString("appParam"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (JSONException | ActivityNotFoundException e) {
            bridge.excuteCallback(callbackId, null, "{\"code\":-1,\"msg\":\"无法打开应用\"}");
        }
    }

    public static boolean isAppInstalled(String packageName, Context context) {
        if (MDTextUtil.isEmpty(packageName)) {
            return false;
        }
        try {
            // Flags 0 because only existence matters; NameNotFoundException is the not-installed
            // case.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Closes every activity and starts the app again from its launcher.
     */
    public static void restartApp(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // NEW_TASK with CLEAR_TASK starts the launcher activity in a fresh task; the stacked
        // activities are finished before it starts.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        MDApplication.getStack().finishAllActivities();
        context.startActivity(intent);
    }

    public static void restart(Context context) {
        restartApp(context);
    }
}
