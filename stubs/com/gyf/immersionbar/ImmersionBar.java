/*
 * Stand-in for ImmersionBar's com.gyf.immersionbar.ImmersionBar (the support-library era API is
 * not served by the registries). Called members only. Settings gathered through with(activity)
 * build up one configuration per activity; init() applies it to the window: status bar colour
 * and alpha, dark status bar text, transparent navigation bar, content fitting the system
 * windows, layout under the navigation bar (fullScreen), resize for the keyboard, hidden bars.
 */
package com.gyf.immersionbar;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.util.Map;
import java.util.WeakHashMap;

public class ImmersionBar {
    private static final Map<Activity, ImmersionBar> bars = new WeakHashMap<>();

    private final Activity activity;
    private int statusBarColor = Color.BLACK;
    private float statusBarAlpha = 0f;
    private boolean darkFont;
    private boolean transparentNavigation;
    private boolean fitsSystemWindows;
    private boolean fullScreen;
    private boolean keyboardEnable;
    private BarHide barHide = BarHide.FLAG_SHOW_BAR;

    private ImmersionBar(Activity activity) {
        this.activity = activity;
    }

    public static synchronized ImmersionBar with(Activity activity) {
        ImmersionBar bar = bars.get(activity);
        if (bar == null) {
            bar = new ImmersionBar(activity);
            bars.put(activity, bar);
        }
        return bar;
    }

    /**
     * A fragment here shares its activity's settings object, so settings made through it also
     * change the activity's bar; the library keeps a separate configuration for each fragment.
     */
    public static ImmersionBar with(Fragment fragment) {
        return with(fragment.getActivity());
    }

    public ImmersionBar transparentStatusBar() {
        statusBarColor = Color.TRANSPARENT;
        return this;
    }

    public ImmersionBar statusBarColor(String color) {
        statusBarColor = Color.parseColor(color);
        return this;
    }

    /**
     * How much black covers the status bar colour, 0 to 1.
     */
    public ImmersionBar statusBarAlpha(float alpha) {
        statusBarAlpha = alpha;
        return this;
    }

    public ImmersionBar statusBarDarkFont(boolean darkFont) {
        this.darkFont = darkFont;
        return this;
    }

    public ImmersionBar transparentNavigationBar() {
        transparentNavigation = true;
        return this;
    }

    public ImmersionBar fitsSystemWindows(boolean fits) {
        fitsSystemWindows = fits;
        return this;
    }

    public ImmersionBar fullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
        return this;
    }

    public ImmersionBar keyboardEnable(boolean enable) {
        keyboardEnable = enable;
        return this;
    }

    public ImmersionBar hideBar(BarHide barHide) {
        this.barHide = barHide;
        return this;
    }

    public void init() {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        int a = Math.round(statusBarAlpha * 255);
        int color = statusBarColor == Color.TRANSPARENT ? Color.argb(a, 0, 0, 0)
                : Color.rgb(blend(Color.red(statusBarColor), a), blend(Color.green(statusBarColor), a), blend(Color.blue(statusBarColor), a));
        window.setStatusBarColor(color);
        if (transparentNavigation) {
            window.setNavigationBarColor(Color.TRANSPARENT);
        }
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        if (statusBarColor == Color.TRANSPARENT) {
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        }
        if (fullScreen) {
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        }
        // Below Android M the dark-text request is simply dropped here, whereas the library also
        // tries vendor-specific settings on some ROMs for those versions.
        if (darkFont && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        if (barHide == BarHide.FLAG_HIDE_STATUS_BAR || barHide == BarHide.FLAG_HIDE_BAR) {
            flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if (barHide == BarHide.FLAG_HIDE_NAVIGATION_BAR || barHide == BarHide.FLAG_HIDE_BAR) {
            flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        window.getDecorView().setSystemUiVisibility(flags);
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        if (content != null && content.getChildCount() > 0) {
            content.getChildAt(0).setFitsSystemWindows(fitsSystemWindows);
        }
        if (keyboardEnable) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    private static int blend(int channel, int blackAlpha) {
        return channel * (255 - blackAlpha) / 255;
    }
}
