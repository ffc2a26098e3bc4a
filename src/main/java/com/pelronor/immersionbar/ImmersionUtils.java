/*
 * Wraps the ImmersionBar library behind a lazily created singleton to style an Activity's or
 * Fragment's status bar and navigation bar. setImmersion builds its settings through several
 * ImmersionBar.with(activity) calls and applies them with one final init(); the other methods
 * configure and apply in a single chain. hideBar maps small integer codes to the library's BarHide
 * flags.
 */
package com.pelronor.immersionbar;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;

public class ImmersionUtils {
    /**
     * volatile lets the double-checked locking in ins hand other threads a fully built instance.
     */
    volatile static ImmersionUtils immersionUtils;

    public static ImmersionUtils ins()
    {
        // The outer check skips locking once the instance exists; the inner one, under the lock,
        // stops two threads that both saw null from each creating an instance.
        if (immersionUtils == null) {
            synchronized(ImmersionUtils.class) {
                if (immersionUtils == null) {
                    immersionUtils = new ImmersionUtils();
                }
            }
        }
        return immersionUtils;
    }

    // 设置状态栏颜色及字体颜色
    public void setStatusBar(Fragment fragment, String statusBarColor, boolean isDarkFont) {
        ImmersionBar.with(fragment).statusBarColor(statusBarColor).statusBarDarkFont(isDarkFont).init();
    }

    public void setImmersion(Activity activity, boolean transparentStatusBar, String statusBarColor, boolean transparentNavigation, boolean nivFullScreen) {
        // Passes an alpha of 0, which only takes effect when transparentStatusBar is true.
        setImmersion(activity, transparentStatusBar, statusBarColor, transparentNavigation, nivFullScreen, 0F);
    }

    public void setImmersion(Activity activity, boolean transparentStatusBar, String statusBarColor, boolean transparentNavigation, boolean nivFullScreen, float statusBarAlpha) {
        // 状态栏设置
        if (transparentStatusBar) { // 透明色
            ImmersionBar.with(activity).transparentStatusBar().statusBarAlpha(statusBarAlpha);

        } else {
            // A non-empty color takes the colored branch; an empty or null color falls to the
            // default with 0.3 alpha.
            if (!TextUtils.isEmpty(statusBarColor)) { // 彩色，标题栏染色
                ImmersionBar.with(activity).fitsSystemWindows(true).statusBarColor(statusBarColor).fullScreen(true);
            } else { // 默认，有透明度
                ImmersionBar.with(activity).fitsSystemWindows(true).statusBarAlpha(.3F).fullScreen(true);
            }
        }

        // 底栏
        if (transparentNavigation) {
            ImmersionBar.with(activity).transparentNavigationBar().fullScreen(nivFullScreen);
        }
        // Runs whether or not the navigation bar is transparent, so nivFullScreen is the last
        // full-screen setting made and keyboard handling is always enabled.
        ImmersionBar.with(activity).fullScreen(nivFullScreen).keyboardEnable(true);

        // When the activity is already destroyed, the settings above are built but never applied.
        if (!activity.isDestroyed()) {
            ImmersionBar.with(activity).init();
        }
    }

    public void init(Activity activity) {
        // Applies ImmersionBar with only its default settings, through the shared instance.
        immersionUtils
                .initImmersionBar(activity)
                .init();

    }

    public void init(Fragment fragment) {
        immersionUtils
                .initImmersionBar(fragment)
                .init();

    }

    private ImmersionBar initImmersionBar(Activity activity) {
        return ImmersionBar.with(activity);
    }

    private ImmersionBar initImmersionBar(Fragment fragment) {
        return ImmersionBar.with(fragment);
    }

    public void hideBar(Activity activity, int type) {
        // Codes: 0 shows both bars, 1 hides the status bar, 2 hides the navigation bar, 3 hides
        // both; any other value changes nothing.
        switch (type) {
            case 0://显示
                ImmersionBar.with(activity).hideBar(BarHide.FLAG_SHOW_BAR).init();
                break;
            case 1://隐藏状态栏
                ImmersionBar.with(activity).hideBar(BarHide.FLAG_HIDE_STATUS_BAR).init();
                break;
            case 2://隐藏虚拟按键
                ImmersionBar.with(activity).hideBar(BarHide.FLAG_HIDE_NAVIGATION_BAR).init();
                break;
            case 3://隐藏全部
                ImmersionBar.with(activity).hideBar(BarHide.FLAG_HIDE_BAR).init();
                break;
        }
    }

}
