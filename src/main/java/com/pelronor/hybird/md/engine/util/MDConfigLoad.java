package com.pelronor.hybird.md.engine.util;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.pelronor.hybird.md.engine.entity.ConfigInfo;
import com.pelronor.hybird.md.engine.entity.ModuleInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 读取 widget 的 config.json 与模块列表
 */
public class MDConfigLoad {
    public static final String ASSET_WIDGET_CONFIG = "widget/config.json";
    public static final String ASSET_MODULES = "mdconfig/modules.json";

    /**
     * 发布环境先读已解压的 widget，加载器调试读 sdcard widget，都没有时读 assets 中的 widget
     */
    public static ConfigInfo loadConfigInfo(Context context) {
        if (MDConstants.PATH_LOADER) {
            return readConfig(context, new File(MDFileUtil.getAppLoaderWidgetPath(), "config.json"));
        }
        return readConfig(context, new File(MDFileUtil.getRealseWidgetPath(), "config.json"));
    }

    /**
     * resourceNum 为已安装的主 widget 版本目录，null 时为默认目录
     */
    public static ConfigInfo loadConfigInfo(Context context, String resourceNum) {
        return readConfig(context, new File(MDFileUtil.getRealseWidgetPath(context, resourceNum), "config.json"));
    }

    public static List<ModuleInfo> getModuleInfo(Context context) {
        try {
            String json = decodeInputStream(context.getAssets().open(ASSET_MODULES));
            return MDGsonUtil.getInstance().fromJson(json, new TypeToken<List<ModuleInfo>>() {
            }.getType());
        } catch (IOException e) {
            return new ArrayList<>();
        }
    }

    /**
     * 读出流中的 utf-8 文本并关闭流
     */
    public static String decodeInputStream(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private static ConfigInfo readConfig(Context context, File file) {
        try {
            InputStream in = file.isFile() ? new FileInputStream(file) : context.getAssets().open(ASSET_WIDGET_CONFIG);
            return MDGsonUtil.getInstance().fromJson(decodeInputStream(in), ConfigInfo.class);
        } catch (IOException e) {
            MDModlueUtil.log("读取config.json配置文件出错：" + e.getMessage());
            return null;
        }
    }
}
