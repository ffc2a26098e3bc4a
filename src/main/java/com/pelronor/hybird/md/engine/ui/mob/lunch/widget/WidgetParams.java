package com.pelronor.hybird.md.engine.ui.mob.lunch.widget;

import com.pelronor.hybird.md.engine.entity.WindowAnimation;

/**
 * md.openMApp 的参数：微应用的标识、版本、页面参数与显示样式
 */
public class WidgetParams {
    public int type;
    public String params;
    public String identifier;
    public String alias;
    public String name;
    public String centerName;
    public String iconUrl;
    public String version;
    public String urlParams;
    public String ticket;
    public String versionNum;
    public String url;
    public String path;
    public String router;
    public String md5;
    public String secretKey;
    public String titleBackGround;
    public String titleNameColor;
    public String updateMsg;
    public boolean jumpUpdate;
    public boolean beta;
    public long widgetSize;
    public WindowAnimation animation;
}
