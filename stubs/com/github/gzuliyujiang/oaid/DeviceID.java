/*
 * Stand-in for com.github.gzuliyujiang.oaid.DeviceID (Android_CN_OAID is not served by the
 * registries). Called members only, each computed from the device. The OAID needs a phone
 * maker's identifier service, which this stand-in does not reach: it reports OAID as
 * unsupported and empty.
 */
package com.github.gzuliyujiang.oaid;

import android.content.Context;
import android.media.MediaDrm;
import android.provider.Settings;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class DeviceID {
    private static final UUID WIDEVINE = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);

    public static boolean supportedOAID(Context context) {
        return false;
    }

    public static String getOAID() {
        return "";
    }

    public static String getAndroidID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /**
     * The Widevine DRM device id as hex, or "" where the device has no Widevine.
     */
    public static String getWidevineID() {
        MediaDrm drm = null;
        try {
            drm = new MediaDrm(WIDEVINE);
            return hex(drm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID));
        } catch (Exception e) {
            return "";
        } finally {
            if (drm != null) {
                drm.release();
            }
        }
    }

    /**
     * A stable id: the MD5 of the Android id and the Widevine id.
     */
    public static String getUniqueID(Context context) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            return hex(md5.digest((getAndroidID(context) + getWidevineID()).getBytes("UTF-8")));
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            return getAndroidID(context);
        }
    }

    /**
     * A random id made once and kept in the app's preferences.
     */
    public static String getGUID(Context context) {
        android.content.SharedPreferences prefs = context.getSharedPreferences("oaid_guid", Context.MODE_PRIVATE);
        String guid = prefs.getString("guid", null);
        if (guid == null) {
            guid = UUID.randomUUID().toString();
            prefs.edit().putString("guid", guid).apply();
        }
        return guid;
    }

    /**
     * The MD5 of the OAID; empty while OAID is unsupported.
     */
    public static String getClientIdMD5() {
        String oaid = getOAID();
        if (oaid.isEmpty()) {
            return "";
        }
        try {
            return hex(MessageDigest.getInstance("MD5").digest(oaid.getBytes("UTF-8")));
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            return "";
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
