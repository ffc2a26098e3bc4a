/*
 * Static registry of page containers keyed "window/frame", used to broadcast script to every open
 * page. Registration and removal must use the same pair of names, and a repeated pair replaces the
 * earlier browser. LinkedHashMap keeps the broadcast order equal to the registration order.
 */
package com.pelronor.hybird.md.engine.webview;

import com.pelronor.ScriptUtil;
import com.pelronor.hybird.md.engine.webview.pullrefresh.MDBrowser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 打开中的页面容器，按 “窗口名/frame名” 登记（窗口自身的页面为 “窗口名/窗口名”）
 */
public class MDBrowserCache {
    private static final Map<String, MDBrowser> browsers = new LinkedHashMap<>();

    public static void putMDBrowser(String winName, String frameName, MDBrowser browser) {
        browsers.put(winName + "/" + frameName, browser);
    }

    public static void removeCahceMDBrowser(String winName, String frameName) {
        browsers.remove(winName + "/" + frameName);
    }

    /**
     * 在所有登记的页面中执行脚本
     */
    public static void updateWebviewJs(String script) {
        // Iterates over a copy, so changes to the map during the loop do not throw
        // ConcurrentModificationException.
        for (MDBrowser browser : new ArrayList<>(browsers.values())) {
            if (browser.getWebview() != null) {
                ScriptUtil.evaluateOnUiThread(browser.getWebview(), script);
            }
        }
    }
}
