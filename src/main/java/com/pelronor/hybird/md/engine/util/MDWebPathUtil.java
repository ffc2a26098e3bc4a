package com.pelronor.hybird.md.engine.util;

import android.content.Context;

import com.pelronor.MicroAppUpdater;
import com.pelronor.hybird.md.engine.ui.mob.MobActivity;

import java.io.File;
import java.net.URI;

/**
 * 页面地址解析：widget://、fs://、相对路径转为可加载的地址
 */
public class MDWebPathUtil {
    public static final String URL_PATH_WIDGET = "widget://";
    public static final String URL_PATH_FS = "fs://";
    public static final String URL_ASSET_WIDGET = "file:///android_asset/widget/";

    /** 发布环境 widget 根地址（缓存） */
    public static String URL_HTML_PATH_REALSE;
    /** 加载器调试 widget 根地址（缓存） */
    public static String URL_HTML_PATH_SD;

    public static String getUrlNativePath(Context context, String url, String currentUrl) {
        if (MDTextUtil.isEmpty(url)) {
            return url;
        }
        if (url.startsWith(URL_PATH_WIDGET)) {
            return getWidgetRoot(context) + url.substring(URL_PATH_WIDGET.length());
        }
        if (url.startsWith(URL_PATH_FS)) {
            return "file://" + MDFileUtil.getAppSdcardPath() + "/" + getFsPath(url);
        }
        // Any URL with a scheme, plus javascript: and about:, is returned as given.
        if (url.contains("://") || url.startsWith("javascript:") || url.startsWith("about:")) {
            return url;
        }
        if (!MDTextUtil.isEmpty(currentUrl) && currentUrl.contains("://")) {
            String resolved = URI.create(currentUrl).resolve(url).toString();
            // URI drops the empty authority of file:///
            return currentUrl.startsWith("file:///") && !resolved.startsWith("file:///")
                    ? "file:///" + resolved.substring("file:/".length()) : resolved;
        }
        // With no usable current page, the path is taken as relative to the widget root, with one
        // leading slash dropped.
        return getWidgetRoot(context) + (url.startsWith("/") ? url.substring(1) : url);
    }

    /**
     * fs:// 路径去掉协议头
     */
    public static String getFsPath(String url) {
        if (url != null && url.startsWith(URL_PATH_FS)) {
            return url.substring(URL_PATH_FS.length());
        }
        return url;
    }

    /**
     * 当前 widget 的根地址：微应用页面为其版本目录下的 widget，发布环境为已解压的 widget，
     * 加载器调试时为 sdcard widget，否则为 assets 中的 widget
     */
    public static String getWidgetRoot(Context context) {
        // A MobActivity whose launcher is a MicroAppUpdater takes precedence over both flags, and
        // its root is never cached because it differs from one activity to the next.
        if (context instanceof MobActivity && ((MobActivity) context).getLauncher() instanceof MicroAppUpdater) {
            return "file://" + ((MicroAppUpdater) ((MobActivity) context).getLauncher()).getWidgetDir() + "/";
        }
        // Loader debug wins over release when both flags are set.
        if (MDConstants.PATH_LOADER) {
            if (URL_HTML_PATH_SD == null) {
                URL_HTML_PATH_SD = "file://" + MDFileUtil.getAppLoaderWidgetPath();
            }
            return URL_HTML_PATH_SD;
        }
        if (MDConstants.PATH_REALSE) {
            if (URL_HTML_PATH_REALSE == null) {
                File root = new File(MDFileUtil.getRealseWidgetPath());
                // The release directory counts only once it holds config.json; until then every
                // call checks again and falls back to the assets widget.
                if (new File(root, "config.json").exists()) {
                    URL_HTML_PATH_REALSE = "file://" + root.getPath() + "/";
                }
            }
            if (URL_HTML_PATH_REALSE != null) {
                return URL_HTML_PATH_REALSE;
            }
        }
        return URL_ASSET_WIDGET;
    }
}
