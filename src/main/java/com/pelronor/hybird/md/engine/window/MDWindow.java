/*
 * Fragment that builds one window's view tree. A root FrameLayout holds the main page's browser at
 * the bottom, frames and frame-group containers above it in opening order, and an optional
 * progress bar that is always kept last. The maps frames and frameGroups track what is open by
 * name. frames also holds every frame inside a group, so script, event and lookup calls reach
 * those pages too. Each web view is registered in MDConstants.webviewList and MDBrowserCache when
 * created and removed from both when closed or when the view is destroyed. Window-level calls from
 * pages are forwarded to the activity's MDFragmentManager.
 */
package com.pelronor.hybird.md.engine.window;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import android.content.Context;
import android.text.TextWatcher;

import com.pelronor.AlertDialogController;
import com.pelronor.DialogFactory;
import com.pelronor.DialogProvider;
import com.pelronor.DialogUtil;
import com.pelronor.ModuleBridge;
import com.pelronor.PromptDialogController;
import com.pelronor.ScriptUtil;
import com.pelronor.hybird.md.engine.entity.FrameAnimation;
import com.pelronor.hybird.md.engine.entity.UIAlertParam;
import com.pelronor.hybird.md.engine.entity.UIPromptParam;
import com.pelronor.hybird.md.engine.entity.WindowParam;
import com.pelronor.hybird.md.engine.util.DensityUtil;
import com.pelronor.hybird.md.engine.util.MDConstants;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.util.MDWebPathUtil;
import com.pelronor.hybird.md.engine.webview.MDBrowserCache;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.md.engine.webview.pullrefresh.MDBrowser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 一个窗口：主页面，其上的 frame（按 rect 定位，后打开的在上）与 frame 组（一组 frame 中显示 index 那一个）
 */
public class MDWindow extends Fragment {
    private WindowParam param;
    private boolean root;
    /**
     * Starts true; onCreateView then sets it from param.slidBackEnabled, and MDFragmentManager
     * reads it when a swiperight event arrives.
     */
    private boolean swipeBackEnable = true;
    private FrameLayout rootView;
    private MDBrowser mainBrowser;
    private MDWebview mainWebview;
    private ProgressBar progressBar;
    /**
     * LinkedHashMap keeps opening order, which webviews() and dispatchEvent follow.
     */
    private final Map<String, MDBrowser> frames = new LinkedHashMap<>();
    private final Map<String, FrameGroup> frameGroups = new LinkedHashMap<>();

    /** frame 组：容器、其中的 frame 名、index 变化时回调的页面 */
    private static class FrameGroup {
        FrameLayout container;
        List<String> names = new ArrayList<>();
        MDWebview caller;
        String callbackId;
        /**
         * Last index shown; it is set only after the bounds check in showGroupIndex passes.
         */
        int index;
    }

    /**
     * param is stored as JSON and the root flag as a boolean in the arguments as well as in the
     * fields. Only the arguments survive when the system recreates the fragment, and onCreateView
     * reads them back in that case.
     */
    public static MDWindow newInstance(WindowParam param, boolean isRoot) {
        MDWindow window = new MDWindow();
        Bundle args = new Bundle();
        args.putString(MDConstants.KEY_FRAGMENT_BUNDLE, MDGsonUtil.getInstance().toJson(param));
        args.putBoolean(MDConstants.KEY_FRAGMENT_ISROOT, isRoot);
        window.setArguments(args);
        window.param = param;
        window.root = isRoot;
        return window;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // param is null only when the fragment was recreated without newInstance filling the
        // fields.
        if (param == null) {
            param = MDGsonUtil.getInstance().fromJson(getArguments().getString(MDConstants.KEY_FRAGMENT_BUNDLE), WindowParam.class);
            root = getArguments().getBoolean(MDConstants.KEY_FRAGMENT_ISROOT);
        }
        rootView = new FrameLayout(getActivity());
        // Clickable, so touches on this window are consumed and don't reach windows stacked
        // beneath it in the same container.
        rootView.setClickable(true);
        mainBrowser = new MDBrowser(getActivity());
        mainWebview = createWebview(param, true);
        mainBrowser.addView(mainWebview, new ViewGroup.LayoutParams(-1, -1));
        rootView.addView(mainBrowser, new FrameLayout.LayoutParams(-1, -1));
        mainWebview.setMdBrowser(mainBrowser);
        mainWebview.setWebivewInfo(param);
        // The main page is sized to the full screen, unlike frames, whose size comes from their
        // rect.
        mainWebview.setFrameWidth(DensityUtil.getScreenWidth(getActivity()));
        mainWebview.setFrameHeight(DensityUtil.getScreenHeight(getActivity()));
        swipeBackEnable = param.slidBackEnabled;
        if (param.progress != null) {
            progressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setVisibility(View.GONE);
            // The bar is 3 dp tall and added last; every later frame or group is inserted just
            // below it, so the bar stays on top.
            rootView.addView(progressBar, new FrameLayout.LayoutParams(-1, DensityUtil.dip2px(getActivity(), 3)));
        }
        // The main browser is cached with the window name as both keys. Frames use the window name
        // and then the frame name, matching the removals in onDestroyView and removeBrowser.
        MDBrowserCache.putMDBrowser(param.name, param.name, mainBrowser);
        mainWebview.loadUrl(param.realUrl);
        if (param.frames != null) {
            for (WindowParam frame : param.frames) {
                // A frame without realUrl resolves its url against the window's realUrl.
                if (MDTextUtil.isEmpty(frame.realUrl)) {
                    frame.realUrl = MDWebPathUtil.getUrlNativePath(getActivity(), frame.url, param.realUrl);
                }
                openFrame(mainWebview.getMdModleManager(), frame);
            }
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Every page is unregistered and destroyed, the main page first and then the frames in
        // opening order.
        for (MDWebview webview : webviews()) {
            MDConstants.webviewList.remove(webview);
            webview.destroy();
        }
        MDBrowserCache.removeCahceMDBrowser(param.name, param.name);
        for (String name : frames.keySet()) {
            MDBrowserCache.removeCahceMDBrowser(param.name, name);
        }
        super.onDestroyView();
    }

    public String getName() {
        return param.name;
    }

    public boolean isRoot() {
        return root;
    }

    public MDWebview getMainWebview() {
        return mainWebview;
    }

    public MDBrowser getMainMDBrowser() {
        return mainBrowser;
    }

    public void setSwipeBackEnable(boolean enable) {
        swipeBackEnable = enable;
    }

    public boolean isSwipeBackEnable() {
        return swipeBackEnable;
    }

    /**
     * 页面加载进度，到 100 时隐藏
     */
    public void showProgress(int progress) {
        if (progressBar != null) {
            progressBar.setProgress(progress);
            // Example: 40 shows the bar at 40, and 100 or more hides it. With no progress param
            // there is no bar, and calls do nothing.
            progressBar.setVisibility(progress >= 100 ? View.GONE : View.VISIBLE);
        }
    }

    public void openWindow(WindowParam windowParam) {
        ((MDActivity) getActivity()).getMdFragmentManager().openWindow(windowParam);
    }

    /**
     * json 中 name 指定回到的窗口
     */
    public void popToWindow(String json) {
        // A missing or empty name leaves the stack unchanged.
        String name = MDGsonUtil.jsonToMap(json).get("name");
        if (!MDTextUtil.isEmpty(name)) {
            ((MDActivity) getActivity()).getMdFragmentManager().popToWindow(name);
        }
    }

    /**
     * 关闭指定名称的窗口，未指定时关闭本窗口
     */
    public void closeWindow(WindowParam windowParam) {
        // The manager ignores unknown names and root windows, so closing the root this way does
        // nothing.
        String name = windowParam == null || MDTextUtil.isEmpty(windowParam.name) ? getName() : windowParam.name;
        ((MDActivity) getActivity()).getMdFragmentManager().closeWindow(name);
    }

    public void setWinAttr(JSONObject info) {
        mainWebview.setWebviewAttr(info);
    }

    /**
     * 已有同名 frame 时更新其位置并在地址不同时重新加载
     */
    public void openFrame(ModuleBridge bridge, WindowParam frameParam) {
        // For an open frame, a new rect only repositions it. A different non-empty realUrl also
        // reloads the frame, and an empty realUrl keeps the current page.
        MDBrowser browser = frames.get(frameParam.name);
        if (browser != null) {
            browser.setLayoutParams(frameLayout(frameParam.rect));
            MDWebview webview = browser.getWebview();
            if (!MDTextUtil.isEmpty(frameParam.realUrl) && !frameParam.realUrl.equals(webview.getUrl())) {
                webview.loadUrl(frameParam.realUrl);
            }
            return;
        }
        browser = createFrame(frameParam);
        // New frames go just below the progress bar, or at the end when there is no bar, so later
        // frames cover earlier ones.
        rootView.addView(browser, progressBar == null ? rootView.getChildCount() : rootView.indexOfChild(progressBar), frameLayout(frameParam.rect));
        frames.put(frameParam.name, browser);
    }

    public void setFrameAttr(WindowParam frameParam, JSONObject info) {
        MDBrowser browser = frames.get(frameParam.name);
        if (browser == null) {
            return;
        }
        // Without a rect the frame keeps its position, and only its web view attributes change.
        if (frameParam.rect != null) {
            browser.setLayoutParams(frameLayout(frameParam.rect));
        }
        (browser.getWebview()).setWebviewAttr(info);
    }

    /**
     * 动画结束后以 {"status":true} 回调主页面
     */
    public void doFrameAnimation(FrameAnimation animation, final String callbackId) {
        // An empty name animates the main page's browser. An unknown frame name returns early, so
        // no callback is ever sent.
        View view = MDTextUtil.isEmpty(animation.name) ? mainBrowser : frames.get(animation.name);
        if (view == null) {
            return;
        }
        // A missing translation, scale or rotation animates back to 0, 1 and 0 respectively.
        // Translation is in dp, and alpha is always applied as given.
        view.animate()
                .setStartDelay(animation.delay)
                .setDuration(animation.duration)
                .translationX(animation.translation == null ? 0 : DensityUtil.dip2px(getActivity(), animation.translation.x))
                .translationY(animation.translation == null ? 0 : DensityUtil.dip2px(getActivity(), animation.translation.y))
                .scaleX(animation.scale == null ? 1 : animation.scale.x)
                .scaleY(animation.scale == null ? 1 : animation.scale.y)
                .rotation(animation.rotation == null ? 0 : animation.rotation.degree)
                .alpha(animation.alpha)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // The callback always goes to the main page, even when a frame was
                        // animated.
                        ScriptUtil.evaluateCallback(mainWebview, callbackId, "{\"status\":true}", null);
                    }
                });
    }

    /**
     * from 放到 to 之上，未指定 to 时放到最上
     */
    public void bringFrameToFront(String from, String to) {
        MDBrowser fromView = frames.get(from);
        if (fromView == null) {
            return;
        }
        // The view is removed before the index is computed, because removal shifts the later
        // indexes. With [main, A, B, C, progress], bringFrameToFront("A", "B") gives [main, B, A,
        // C, progress], and with to null it gives [main, B, C, A, progress].
        rootView.removeView(fromView);
        MDBrowser toView = to == null ? null : frames.get(to);
        int index = toView != null ? rootView.indexOfChild(toView) + 1
                : progressBar == null ? rootView.getChildCount() : rootView.indexOfChild(progressBar);
        rootView.addView(fromView, index);
    }

    /**
     * from 放到 to 之下，未指定 to 时放到所有 frame 之下
     */
    public void sendFrameToBack(String from, String to) {
        MDBrowser fromView = frames.get(from);
        if (fromView == null) {
            return;
        }
        rootView.removeView(fromView);
        MDBrowser toView = to == null ? null : frames.get(to);
        // With to null the index is just above the main browser: [main, A, B, C] with from C
        // becomes [main, C, A, B].
        rootView.addView(fromView, toView != null ? rootView.indexOfChild(toView) : rootView.indexOfChild(mainBrowser) + 1);
    }

    public void closeFrame(String name) {
        // The map entry is removed first, so closing the same name again does nothing.
        MDBrowser browser = frames.remove(name);
        if (browser != null) {
            removeBrowser(browser, name);
        }
    }

    /**
     * 组内 frame 按 frames 顺序叠放，只显示 index 那一个；index 改变时以 {name, index} 回调打开者
     */
    public void openFrameGroup(MDWebview caller, WindowParam groupParam, String callerName, String callbackId) {
        // Opening a group name that is already in use replaces that group and all its frames.
        closeFrameGroup(groupParam.name);
        FrameGroup group = new FrameGroup();
        group.container = new FrameLayout(getActivity());
        group.caller = caller;
        group.callbackId = callbackId;
        if (groupParam.frames != null) {
            for (WindowParam frameParam : groupParam.frames) {
                MDBrowser browser = createFrame(frameParam);
                // Each frame fills the group's container; the container, not the frames, gets the
                // group rect.
                group.container.addView(browser, new FrameLayout.LayoutParams(-1, -1));
                group.names.add(frameParam.name);
                // Group frames are also stored in frames, so execScript, events and closeFrame
                // find them by name.
                frames.put(frameParam.name, browser);
            }
        }
        rootView.addView(group.container, progressBar == null ? rootView.getChildCount() : rootView.indexOfChild(progressBar), frameLayout(groupParam.rect));
        frameGroups.put(groupParam.name, group);
        // The index is applied after the container is attached. An out-of-range index leaves every
        // frame visible and sends no callback.
        showGroupIndex(groupParam.name, group, groupParam.index);
    }

    public void closeFrameGroup(String name) {
        FrameGroup group = frameGroups.remove(name);
        if (group == null) {
            return;
        }
        for (String frameName : group.names) {
            removeBrowser(frames.remove(frameName), frameName);
        }
        rootView.removeView(group.container);
    }

    public void setFrameGroupIndex(WindowParam groupParam) {
        FrameGroup group = frameGroups.get(groupParam.name);
        if (group != null) {
            showGroupIndex(groupParam.name, group, groupParam.index);
        }
    }

    public void setFrameGroupAttr(WindowParam groupParam) {
        FrameGroup group = frameGroups.get(groupParam.name);
        // Only the container moves; the frames inside keep filling it.
        if (group != null && groupParam.rect != null) {
            group.container.setLayoutParams(frameLayout(groupParam.rect));
        }
    }

    /**
     * 在 winName 窗口（空为本窗口）的 frameName frame（空为主页面）中执行脚本
     */
    public void execScript(String winName, String frameName, String script) {
        // Example: execScript("", "ad", s) runs s in this window's frame named ad. An unknown
        // window or frame runs nothing.
        MDWindow window = MDTextUtil.isEmpty(winName) ? this
                : ((MDActivity) getActivity()).getMdFragmentManager().findWindowFragment(winName);
        MDWebview webview = window == null ? null : window.findWebview(frameName);
        if (webview != null) {
            ScriptUtil.evaluateScript(webview, script);
        }
    }

    /**
     * 页面发出的自定义事件发给所有窗口的页面
     */
    public void dispatchEvnets(String name, String extra) {
        // Goes through each window's dispatchEvent, so every page in every window gets the event.
        for (MDWindow window : ((MDActivity) getActivity()).getMdFragmentManager().getWindows()) {
            window.dispatchEvent(name, extra);
        }
    }

    /**
     * 事件发给本窗口注册了该事件的所有页面
     */
    public void dispatchEvent(String name, String data) {
        for (MDWebview webview : webviews()) {
            // Both dispatch calls are made for every page; the matching of listeners happens
            // inside MDWebview.
            webview.dispatchEvent(name, data, webview);
            webview.dispatchEventList(name, data, webview);
        }
    }

    /**
     * name 窗口中 frameName frame（空为主页面）注册的事件名
     */
    public String getEventsLisener(String name, String frameName) {
        MDWindow window = ((MDActivity) getActivity()).getMdFragmentManager().findWindowFragment(name);
        MDWebview webview = window == null ? null : window.findWebview(frameName);
        // An unknown window or frame gives the empty JSON array string "[]".
        return webview == null ? new JSONArray().toString() : webview.getEventListeners();
    }

    public boolean canGoBack(String win) {
        MDWebview webview = windowWebview(win);
        return webview != null && webview.canGoBack();
    }

    public void goBack(String win, MDWebview caller) {
        MDWebview webview = windowWebview(win);
        if (webview != null) {
            webview.goBack();
        }
    }

    public boolean canGoForward(String win) {
        MDWebview webview = windowWebview(win);
        return webview != null && webview.canGoForward();
    }

    public void goForward(String win) {
        MDWebview webview = windowWebview(win);
        if (webview != null) {
            webview.goForward();
        }
    }

    public void alert(UIAlertParam alertParam, Context context) {
        showDialog(new AlertDialogController(alertParam, context, null));
    }

    public void confirm(UIAlertParam alertParam, Context context, final DialogUtil.OnButtonClickListener listener) {
        // Adapts the dialog callback to the caller's listener and passes the pressed button's
        // index unchanged.
        showDialog(new AlertDialogController(alertParam, context, new DialogFactory.Callback() {
            @Override
            public void onButtonClick(int index) {
                listener.onClick(index);
            }
        }));
    }

    public void prompt(UIPromptParam promptParam, Context context, final DialogUtil.OnButtonClickListener listener, TextWatcher watcher) {
        showDialog(new PromptDialogController(promptParam, context, new DialogFactory.Callback() {
            @Override
            public void onButtonClick(int index) {
                listener.onClick(index);
            }
        }, watcher));
    }

    private static void showDialog(DialogProvider provider) {
        provider.createDialog();
        provider.show(null);
    }

    /**
     * An empty win means this window. Only the main page is returned, never a frame, and an
     * unknown name gives null, which the navigation methods treat as false or as a no-op.
     */
    private MDWebview windowWebview(String win) {
        MDWindow window = MDTextUtil.isEmpty(win) ? this
                : ((MDActivity) getActivity()).getMdFragmentManager().findWindowFragment(win);
        return window == null ? null : window.getMainWebview();
    }

    private MDWebview findWebview(String frameName) {
        if (MDTextUtil.isEmpty(frameName)) {
            return mainWebview;
        }
        MDBrowser browser = frames.get(frameName);
        return browser == null ? null : browser.getWebview();
    }

    /**
     * The main page comes first, then all frames including group frames, in opening order. A fresh
     * list is built, so callers may close pages while they iterate.
     */
    private List<MDWebview> webviews() {
        List<MDWebview> list = new ArrayList<>();
        if (mainWebview != null) {
            list.add(mainWebview);
        }
        for (MDBrowser browser : frames.values()) {
            list.add(browser.getWebview());
        }
        return list;
    }

    private void showGroupIndex(String name, FrameGroup group, int index) {
        // Example: a group of 3 with index 1 shows child 1, hides children 0 and 2, then calls
        // back {"name":"tabs","index":1}. An index of 3 or -1 changes nothing and sends nothing.
        if (index < 0 || index >= group.container.getChildCount()) {
            return;
        }
        group.index = index;
        for (int i = 0; i < group.container.getChildCount(); i++) {
            group.container.getChildAt(i).setVisibility(i == index ? View.VISIBLE : View.GONE);
        }
        if (!MDTextUtil.isEmpty(group.callbackId)) {
            // The name is escaped for JavaScript because it is placed inside a quoted string
            // literal.
            ScriptUtil.evaluateCallback(group.caller, group.callbackId, "{\"name\":\"" + ScriptUtil.escapeJs(name) + "\",\"index\":" + index + "}", null);
        }
    }

    private MDWebview createWebview(WindowParam webParam, boolean isWindow) {
        MDWebview webview = new MDWebview((MDActivity) getActivity(), this);
        webview.setMDWindow(this);
        webview.setName(webParam.name);
        webview.setWindow(isWindow);
        webview.setPageParams(webParam.mdpageParams);
        if (!MDConstants.webviewList.contains(webview)) {
            MDConstants.webviewList.add(webview);
        }
        return webview;
    }

    private MDBrowser createFrame(WindowParam frameParam) {
        MDBrowser browser = new MDBrowser(getActivity());
        MDWebview webview = createWebview(frameParam, false);
        browser.addView(webview, new ViewGroup.LayoutParams(-1, -1));
        webview.setMdBrowser(browser);
        webview.setWebivewInfo(frameParam);
        FrameLayout.LayoutParams lp = frameLayout(frameParam.rect);
        // frameLayout gives -1 for a side that fills its parent, so only a positive rect size is
        // used; otherwise the screen size is used.
        webview.setFrameWidth(lp.width > 0 ? lp.width : DensityUtil.getScreenWidth(getActivity()));
        webview.setFrameHeight(lp.height > 0 ? lp.height : DensityUtil.getScreenHeight(getActivity()));
        MDBrowserCache.putMDBrowser(param.name, frameParam.name, browser);
        webview.loadUrl(frameParam.realUrl);
        return browser;
    }

    private void removeBrowser(MDBrowser browser, String name) {
        MDWebview webview = browser.getWebview();
        MDConstants.webviewList.remove(webview);
        ((ViewGroup) browser.getParent()).removeView(browser);
        webview.destroy();
        MDBrowserCache.removeCahceMDBrowser(param.name, name);
    }

    /**
     * rect 以 dp 计，w、h 为 0 时铺满
     */
    private FrameLayout.LayoutParams frameLayout(WindowParam.Rect rect) {
        // Example: rect {x:10, y:20, w:0, h:100} fills the width, gets a height of 100 dp and
        // margins of 10 dp left and 20 dp top. A negative w or h also fills.
        if (rect == null) {
            return new FrameLayout.LayoutParams(-1, -1);
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                rect.w > 0 ? DensityUtil.dip2px(getActivity(), rect.w) : -1,
                rect.h > 0 ? DensityUtil.dip2px(getActivity(), rect.h) : -1);
        lp.leftMargin = DensityUtil.dip2px(getActivity(), rect.x);
        lp.topMargin = DensityUtil.dip2px(getActivity(), rect.y);
        return lp;
    }
}
