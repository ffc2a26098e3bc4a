package com.pelronor.hybird.md.engine.util;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 模块公用方法：日志、文件路径、assets/mdconfig 下的微应用与第三方配置
 */
public class MDModlueUtil {
    private static final String TAG = "MDModule";
    public static final String URL_PATH_WGT = "wgt://";
    /** 微应用配置：url、update、android.channel、apps、publicKey */
    public static final String MICRO_APP_CONFIG = "mdconfig/microapp.json";
    /** 第三方模块配置，按模块名分组 */
    public static final String THIRD_CONFIG = "mdconfig/third.json";

    public static void log(String msg) {
        // String.valueOf turns a null message into "null", so Log.d never receives null.
        Log.d(TAG, String.valueOf(msg));
    }

    /**
     * fs:// 为应用文件目录，wgt:// 为当前 widget 目录，file:// 去掉协议头，其它原样返回
     */
    public static String getRealFilePath(String url, Context context) {
        if (MDTextUtil.isEmpty(url)) {
            return url;
        }
        if (url.startsWith(MDWebPathUtil.URL_PATH_FS)) {
            return MDFileUtil.getAppSdcardPath() + "/" + MDWebPathUtil.getFsPath(url);
        }
        if (url.startsWith(URL_PATH_WGT)) {
            return stripFileScheme(MDWebPathUtil.getWidgetRoot(context)) + url.substring(URL_PATH_WGT.length());
        }
        return stripFileScheme(url);
    }

    /**
     * 打开文件流，widget 在 assets 中时读取 assets；找不到文件为 null
     */
    public static InputStream getPathStream(String path, Context context) {
        String realPath = getRealFilePath(path, context);
        if (MDTextUtil.isEmpty(realPath)) {
            return null;
        }
        try {
            String asset = "/android_asset/";
            if (realPath.startsWith(asset)) {
                // The asset manager takes paths relative to the assets root, so the
                // "/android_asset/" prefix is removed.
                return context.getAssets().open(realPath.substring(asset.length()));
            }
            File file = new File(realPath);
            // A directory or a missing file both give null rather than an exception.
            return file.isFile() ? new FileInputStream(file) : null;
        } catch (IOException e) {
            // Any open failure is reported as null, the same as a missing file.
            return null;
        }
    }

    public static String getMicAppConfigInfo(Context context) {
        return readAsset(context, MICRO_APP_CONFIG);
    }

    public static JsonObject getMicroAppJSON(Context context) {
        String config = getMicAppConfigInfo(context);
        if (MDTextUtil.isEmpty(config)) {
            return null;
        }
        // Only a missing or empty asset gives null; text that is not a JSON object makes the parse
        // throw.
        return JsonParser.parseString(config).getAsJsonObject();
    }

    public static String getMicroAppPublicKey(Context context) {
        JsonObject json = getMicroAppJSON(context);
        // A config without publicKey yields null, so callers must handle an absent key.
        if (json == null || !json.has("publicKey")) {
            return null;
        }
        return json.get("publicKey").getAsString();
    }

    public static String getThirdConfigInfo(String module, Context context) {
        String config = readAsset(context, THIRD_CONFIG);
        if (MDTextUtil.isEmpty(config)) {
            return null;
        }
        // The third-party config is keyed by module name, and the section is returned
        // re-serialized as JSON text, so a string value comes back with its quotes.
        JsonElement element = JsonParser.parseString(config).getAsJsonObject().get(module);
        return element == null ? null : element.toString();
    }

    private static String stripFileScheme(String url) {
        return url.startsWith("file://") ? url.substring("file://".length()) : url;
    }

    private static String readAsset(Context context, String name) {
        try {
            // An asset that cannot be opened becomes null.
            return MDConfigLoad.decodeInputStream(context.getAssets().open(name));
        } catch (IOException e) {
            return null;
        }
    }
}
