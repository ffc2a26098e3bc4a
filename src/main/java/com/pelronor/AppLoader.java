/*
 * Serves two independent jobs for the hosting activity. checkUpdate runs a MicroAppUpdater against
 * the address stored by setUrl and only logs the outcome. loadSplash posts to a splash server on a
 * new thread and hands the returned entries to SplashDownloadUtil. getUpdateUrl builds a verify
 * address from the micro-app config, but nothing here feeds it into url; the caller must pass it
 * through setUrl.
 */
package com.pelronor;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.pelronor.hybird.md.engine.entity.SplashEntity;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.SplashDownloadUtil;
import com.pelronor.microapplication.MicroApplication;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * Update check of the app loader build, and the splash images the splash server hands out.
 */
public class AppLoader {
    private final Activity activity;
    private String url;

    public AppLoader(Activity activity) {
        this.activity = activity;
    }

    /**
     * The app verify address of the micro-app config.
     */
    public String getUpdateUrl() {
        // Parses the micro-app config as JSON and appends the verify path to its url value; a url
        // value of base gives base/client/app/verify.
        return JSON.parseObject(MDModlueUtil.getMicAppConfigInfo(activity)).getString("url") + "/client/app/verify";
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void checkUpdate() {
        MicroAppUpdater updater = new MicroAppUpdater(activity);
        // Uses whatever setUrl stored last; this is null if setUrl was never called.
        updater.setUrl(url);
        updater.checkUpdate(new UpdateCallback() {
            @Override
            public void onUpdateResult(int code, String msg, String url) {
                // Only the message is logged; the result code and the returned url are ignored.
                Logger.log("", 0, "加载器更新检测：" + msg, 0);
            }

            @Override
            public void onDismiss() {
            }

            @Override
            public Activity getActivity() {
                return activity;
            }
        });
    }

    /**
     * Asks the splash server for the current splash images ({code, data:[SplashEntity]}) and
     * downloads them.
     */
    public void loadSplash(final String serverUri, final Map<String, String> params, final Activity activity) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on its own thread; any exception, including an answer that is not JSON,
                    // lands in the catch and is only logged.
                    JSONObject answer = new JSONObject(MicroApplication.post(serverUri, params));
                    // A missing code reads as -1, so only an explicit code of 0 leads to
                    // downloading.
                    if (answer.optInt("code", -1) != 0) {
                        return;
                    }
                    List<SplashEntity> splashes = JSON.parseArray(answer.optString("data"), SplashEntity.class);
                    // Uses the activity parameter, not the field, and passes its application
                    // context to the download.
                    SplashDownloadUtil.downloadSplashImg(activity.getApplicationContext(), splashes, new SplashDownloadUtil.DownloadResultCallback() {
                        @Override
                        public void onResult(boolean success) {
                            Logger.log("", 0, "闪屏下载：" + success, 0);
                        }
                    });
                } catch (Exception e) {
                    Logger.log("", 2, "闪屏请求失败：" + e.getMessage(), 0);
                }
            }
        }).start();
    }
}
