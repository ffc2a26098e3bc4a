package com.pelronor.hybird.md.engine.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.pelronor.hybird.md.engine.util.MDConstants;
import com.pelronor.hybird.md.engine.window.MDActivity;

/**
 * 页面加载完成的处理：启动时（intent 的 isShowSplashActivity 不为 false）先显示闪屏，
 * 页面加载完成或出错时回调 onPageLoadFish / onPageLoadError，闪屏关闭后回调 handleSplashFinish
 */
public abstract class BaseLoadedFinish extends MDActivity {
    public static final String EXTRA_SHOW_SPLASH = "isShowSplashActivity";
    public static final String EXTRA_LOAD_ERROR = "loadError";

    private boolean splashShowing;

    private final BroadcastReceiver loadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (MDConstants.ACTION_SPLASH_FINISH.equals(intent.getAction())) {
                splashShowing = false;
                handleSplashFinish();
                return;
            }
            if (intent.getBooleanExtra(EXTRA_LOAD_ERROR, false)) {
                onPageLoadError();
            } else {
                onPageLoadFish();
            }
            if (!splashShowing) {
                handleSplashFinish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter(MDConstants.ACTION_HTML_LOAD_FINISH);
        filter.addAction(MDConstants.ACTION_SPLASH_FINISH);
        LocalBroadcastManager.getInstance(this).registerReceiver(loadReceiver, filter);
        if (savedInstanceState == null && getIntent().getBooleanExtra(EXTRA_SHOW_SPLASH, true)) {
            splashShowing = true;
            startActivity(new Intent(this, SplashActivity.class));
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loadReceiver);
        super.onDestroy();
    }

    public abstract void onPageLoadFish();

    public abstract void onPageLoadError();

    protected void handleSplashFinish() {
    }
}
