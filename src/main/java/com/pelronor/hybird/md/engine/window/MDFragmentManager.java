/*
 * Keeps the ordered list of windows for one activity and mirrors each change as a synchronous
 * fragment add or remove in the activity's container. The list, not the support FragmentManager,
 * decides what is open: the last element is the top, and the first was created as root and is
 * never closed. openWindow reuses a window by name. closeWindow and popToWindow shrink the stack
 * and notify pages through lifecycle scripts, and dispatchEvent routes page events.
 */
package com.pelronor.hybird.md.engine.window;

import android.support.v4.app.FragmentTransaction;

import com.pelronor.JsBootstrap;
import com.pelronor.ScriptUtil;
import com.pelronor.hybird.md.engine.entity.WindowAnimation;
import com.pelronor.hybird.md.engine.entity.WindowParam;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.mdmodule.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个 activity 中的窗口栈：第一个窗口为根窗口，后打开的在上
 */
public class MDFragmentManager {
    private final MDActivity activity;
    private final List<MDWindow> windows = new ArrayList<>();

    public MDFragmentManager(MDActivity activity) {
        this.activity = activity;
    }

    /**
     * 同名窗口已打开时关闭其上的窗口并回到它
     */
    public MDWindow openWindow(WindowParam param) {
        MDWindow existing = findWindowFragment(param.name);
        if (existing != null) {
            popToWindow(param.name);
            return existing;
        }
        // root is true only when the list is empty, which means only for the first window opened.
        MDWindow window = MDWindow.newInstance(param, windows.isEmpty());
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        int enter = enterAnimation(param.animation);
        // The root window appears without animation, and a 0 from enterAnimation means no
        // animation was asked for.
        if (enter != 0 && !windows.isEmpty()) {
            transaction.setCustomAnimations(enter, 0);
        }
        // The commit runs now and allows state loss, so the fragment is added before the list
        // records it, even after the activity's state was saved.
        transaction.add(activity.setContainerViewId(), window, param.name).commitNowAllowingStateLoss();
        windows.add(window);
        return window;
    }

    /**
     * 关闭指定窗口（根窗口不关闭），露出的顶层窗口收到 onViewOpen
     */
    public void closeWindow(String name) {
        MDWindow window = findWindowFragment(name);
        if (window == null || window.isRoot()) {
            return;
        }
        // The window is removed from the list first, so getTopWindow below returns the window it
        // uncovers. The closing page gets its close and destroy scripts while its fragment is
        // still attached.
        windows.remove(window);
        MDWebview webview = window.getMainWebview();
        if (webview != null) {
            ScriptUtil.evaluateScript(webview, JsBootstrap.onViewCloseScript);
            ScriptUtil.evaluateScript(webview, JsBootstrap.onViewDestroyScript);
        }
        activity.getSupportFragmentManager().beginTransaction().remove(window).commitNowAllowingStateLoss();
        MDWindow top = getTopWindow();
        if (top != null && top.getMainWebview() != null) {
            ScriptUtil.evaluateScript(top.getMainWebview(), JsBootstrap.onViewOpenScript);
        }
    }

    /**
     * 关闭指定窗口之上的所有窗口
     */
    public void popToWindow(String name) {
        MDWindow target = findWindowFragment(name);
        if (target == null) {
            return;
        }
        // Walks down from the top. Each close drops the last element, so i keeps indexing the new
        // top until it reaches target. With [root, A, B, C] and target A, C closes and then B; a
        // target already on top closes nothing.
        for (int i = windows.size() - 1; i >= 0 && windows.get(i) != target; i--) {
            closeWindow(windows.get(i).getName());
        }
    }

    public MDWindow findWindowFragment(String name) {
        for (MDWindow window : windows) {
            if (window.getName().equals(name)) {
                return window;
            }
        }
        return null;
    }

    public MDWindow getTopWindow() {
        return windows.isEmpty() ? null : windows.get(windows.size() - 1);
    }

    public String getTopWindowName() {
        MDWindow top = getTopWindow();
        return top == null ? null : top.getName();
    }

    public List<MDWindow> getWindows() {
        return windows;
    }

    /**
     * arg 为打开中的窗口名时事件只发给该窗口的页面；否则发给所有窗口的页面，arg 为事件数据。
     * 可滑动返回的窗口收到 swiperight 时关闭
     */
    public void dispatchEvent(String event, String arg) {
        // Example: dispatchEvent("resume", "A") with window A open reaches only A, with null data.
        // dispatchEvent("resume", "x") with no window x reaches every window, with "x" as the
        // data.
        MDWindow target = arg == null ? null : findWindowFragment(arg);
        if (target != null) {
            // swiperight on a non-root window with swipe-back enabled closes that window instead
            // of reaching its pages.
            if ("swiperight".equals(event) && target.isSwipeBackEnable() && !target.isRoot()) {
                closeWindow(target.getName());
                return;
            }
            target.dispatchEvent(event, null);
            return;
        }
        // A copy is iterated, so a change to the stack during dispatch raises no
        // ConcurrentModificationException.
        for (MDWindow window : new ArrayList<>(windows)) {
            window.dispatchEvent(event, arg);
        }
    }

    /**
     * No animation or no type gives right_from_out, "none" gives 0 and "fade" gives the platform
     * fade_in. Any other type chooses by subType, and a null or unknown subType also gives
     * right_from_out. For example, {type:"push", subType:"from_top"} gives R.anim.down.
     */
    private static int enterAnimation(WindowAnimation animation) {
        if (animation == null || animation.getType() == null) {
            return R.anim.right_from_out;
        }
        if ("none".equals(animation.getType())) {
            return 0;
        }
        if ("fade".equals(animation.getType())) {
            return android.R.anim.fade_in;
        }
        String subType = animation.getSubType() == null ? "from_right" : animation.getSubType();
        switch (subType) {
            case "from_left":
                return R.anim.left_from_in;
            case "from_top":
                return R.anim.down;
            case "from_bottom":
                return R.anim.up_from_in;
            default:
                return R.anim.right_from_out;
        }
    }
}
