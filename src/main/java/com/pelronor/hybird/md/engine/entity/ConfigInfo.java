/*
 * Public-field model of config.json: the start page, default frames kept as raw JSON, app
 * settings, app identity and a parameter string.
 */
package com.pelronor.hybird.md.engine.entity;

import com.google.gson.JsonArray;

/**
 * widget 的 config.json
 */
public class ConfigInfo {
    public String defaultSrc;
    public JsonArray defaultFrames;
    public AppSetting appSetting;
    public AppInfo appInfo;
    public String appParam;

    public static class AppInfo {
        public String id;
        public String appName;
        public String version;
        public String appuid;
        public String useruid;
    }
}
