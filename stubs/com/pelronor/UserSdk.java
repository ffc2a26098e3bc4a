package com.pelronor;

import android.app.Activity;

/**
 * Plain stand-in for the platform's user (sign-in) SDK, which is not part of this project: it
 * keeps the ids it is started with and answers that nobody is signed in.
 */
public class UserSdk {
    public static class Cfg {
        public final String useruid;
        public final String appuid;

        Cfg(String useruid, String appuid) {
            this.useruid = useruid;
            this.appuid = appuid;
        }
    }

    private final Activity activity;
    private Cfg cfg;

    public UserSdk(Activity activity) {
        this.activity = activity;
    }

    public Cfg buildConfig(String useruid, String appuid) {
        return new Cfg(useruid, appuid);
    }

    public void init(Cfg cfg) {
        this.cfg = cfg;
    }

    public void start(SdkCallback callback) {
        if (callback != null) {
            callback.onResult(-1, "未登录");
        }
    }
}
