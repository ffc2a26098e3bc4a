/*
 * Keeps the context given to init in a static field and reads the SIM subscriber id through
 * TelephonyManager. init must run before getImsi, which uses that field without a check.
 */
package com.pelronor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Telephony details of the device; init keeps the context they are read from.
 */
public class DeviceInfo {
    private static Context context;

    public static void init(Context ctx) {
        // Storing the application context keeps the static field from holding the passed activity.
        context = ctx.getApplicationContext();
    }

    /**
     * The subscriber id of the SIM; "" without a SIM or permission.
     */
    @SuppressLint("MissingPermission")
    public static String getImsi() {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A null manager and a null id both become the empty string, as does a denied
            // permission through the catch.
            String imsi = tm == null ? null : tm.getSubscriberId();
            return imsi == null ? "" : imsi;
        } catch (SecurityException e) {
            return "";
        }
    }
}
