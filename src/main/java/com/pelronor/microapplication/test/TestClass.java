/*
 * Small helper that reaches the MicroApplication of the first Application it was given, to remove
 * one installed version folder or to flag a download url as paused.
 */
package com.pelronor.microapplication.test;

import android.app.Application;

import com.pelronor.microapplication.MicroApplication;

import java.io.File;

/**
 * Package housekeeping of the micro-app launcher: drops a broken version and pauses a download.
 */
public class TestClass {
    private static TestClass instance;
    private final MicroApplication microApplication;

    private TestClass(Application application) {
        microApplication = MicroApplication.getInstance(application);
    }

    /**
     * Keeps the first Application for good. Unlike MicroApplication.getInstance, a later call with
     * another Application is ignored.
     */
    public static synchronized TestClass getInstance(Application application) {
        if (instance == null) {
            instance = new TestClass(application);
        }
        return instance;
    }

    /**
     * Deletes the installed folder of one version of an applet.
     */
    public void deleteDir(String appId, String version) {
        // For example, appId a1 and version 3 delete <files>/swgt/a1/3 and everything in it. A
        // missing folder is a no-op.
        MicroApplication.deleteFile(new File(microApplication.getResourceDir(appId), version));
    }

    public void downloadPause(String downloadUrl) {
        microApplication.pauseDownload(downloadUrl);
    }
}
