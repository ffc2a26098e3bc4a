/*
 * Tells whether the app loader can start: true only when config.json exists as a regular file (not
 * a folder) in the loader widget folder.
 */
package com.pelronor;

import com.pelronor.hybird.md.engine.util.MDFileUtil;

import java.io.File;

/**
 * The app loader is ready once a widget with its config.json was pushed to its folder.
 */
public class LoaderChecker {
    public static boolean isReady() {
        return new File(MDFileUtil.getAppLoaderWidgetPath(), "config.json").isFile();
    }
}
