/*
 * Supplies two identity values for the agent: an app key read from PrivacyPrefs, and the package
 * versionName, which is looked up once through PackageManager and kept in a static cache.
 */
package com.pelronor;

import android.content.Context;
import android.content.pm.PackageInfo;

class AgentInfoHelper {
    private static String cachedVersionName = "";

    static String getAppKey(Context ctx) {
        PrivacyPrefs prefs = new PrivacyPrefs(ctx);
        return prefs.getString("app_key", "");
    }

    static String getVersionName(Context ctx) {
        // Empty means unresolved, and a failed lookup or a null versionName leaves it empty, so
        // the next call tries again.
        if (cachedVersionName.equals("")) {
            try {
                PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
                if (packageInfo != null && packageInfo.versionName != null) {
                    cachedVersionName = packageInfo.versionName;
                }
            } catch (Exception e) {
                AgentInfoHelper.class.getCanonicalName();
                UmsLog.e("UMSAgent", AgentInfoHelper.class, e.toString());
            }
        }

        return cachedVersionName;
    }
}
