/*
 * Reports device facts to pages: OS version, model, brand, carrier, connection type, screen and
 * status bar sizes, and an IP address. Every pixel measurement passes through getRelativeWH, so
 * each size returned is in dp rather than raw pixels. Connection type is taken from NetworkUtils
 * and mapped to short lowercase names.
 */
package com.pelronor.hybird.md.engine.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * 设备信息，尺寸以 dp 计
 */
public class MDNativeUtils {

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getMoblileType() {
        return Build.MODEL;
    }

    /**
     * Returns Build.BRAND; the model string comes from getMoblileType.
     */
    public static String getBrandModel() {
        return Build.BRAND;
    }

    public static String getOperator(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service gives "" rather than null.
        return tm == null ? "" : tm.getNetworkOperatorName();
    }

    /**
     * wifi、2g、3g、4g、none 或 unknown
     */
    public static String getConnectionType(Context context) {
        // NETWORK_UNKNOWN has no case of its own and reaches the default branch as "unknown".
        switch (NetworkUtils.getNetworkType(context)) {
            case NETWORK_WIFI:
                return "wifi";
            case NETWORK_4G:
                return "4g";
            case NETWORK_3G:
                return "3g";
            case NETWORK_2G:
                return "2g";
            case NETWORK_NO:
                return "none";
            default:
                return "unknown";
        }
    }

    public static int getScreenWidth(Context context) {
        return getRelativeWH(DensityUtil.getScreenWidth(context), context);
    }

    public static int getScreenHeight(Context context) {
        return getRelativeWH(DensityUtil.getScreenHeight(context), context);
    }

    public static int getStatusBarHeight(Context context) {
        // Looks up the framework's status_bar_height dimension by name; when none exists the id is
        // 0 and the reported height is 0.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int px = id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
        return getRelativeWH(px, context);
    }

    /**
     * 像素转为页面使用的 dp
     */
    public static int getRelativeWH(int px, Context context) {
        // Float division, then rounding: 1080 px at density 3.0 gives 360, and 1080 px at 2.75
        // gives 392.7, rounded to 393.
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    /**
     * wifi 地址，没有时取第一个非回环的 ipv4 地址；都没有时为 null
     */
    public static String getIp(Context context) {
        // The application context is used to get the wifi service.
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Wifi is tried only when it is enabled and connection info is available.
        if (wifi != null && wifi.isWifiEnabled() && wifi.getConnectionInfo() != null) {
            int ip = wifi.getConnectionInfo().getIpAddress();
            // An address of 0 means wifi has none, so the interface scan below is used instead.
            if (ip != 0) {
                // The int holds the address in little-endian byte order, so the lowest byte is the
                // first octet, e.g. 0x0100A8C0 gives 192.168.0.1.
                return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
            }
        }
        try {
            // Returns the first non-loopback IPv4 address in enumeration order; IPv6 addresses are
            // skipped.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            // The failure is logged and the method falls through to null.
            MDModlueUtil.log("获取ip异常：" + e.getMessage());
        }
        return null;
    }
}
