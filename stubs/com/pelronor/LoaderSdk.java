package com.pelronor;

import android.app.Activity;

/**
 * Plain stand-in for the app loader's SDK, which is not part of this project: loader builds
 * start it, and it does nothing.
 */
public class LoaderSdk {
    public static class Cfg {
    }

    private final Activity activity;

    public LoaderSdk(Activity activity) {
        this.activity = activity;
    }

    public Cfg buildConfig() {
        return new Cfg();
    }

    public void init(Cfg cfg) {
    }

    public void start() {
    }
}
