/*
 * Mutable public fields for the appSetting section, with no initial values, so unset ones stay
 * false, 0 or null.
 */
package com.pelronor.hybird.md.engine.entity;

/**
 * config.json 中的 appSetting
 */
public class AppSetting {
    public boolean allowEdit;
    public String appOrientation;
    public boolean debugCheckUpdate;
    public boolean debugMode;
    public String frameBackground;
    public boolean fullScreen;
    public boolean statusBarAppearance;
    public String statusBarColor;
    public boolean navigationBarTransparent;
    public boolean navigationBarAppearance;
    public float navigationBarAlpha;
    public String splashServer;
    public boolean splashMDControl;
    public String windowBackground;
}
