/*
 * Drives the hybrid engine's window, frame and event bridge the way a page would. Each test sends
 * an md call through PageHost from a page's webview, then checks the window stack in
 * MDFragmentManager, the views under a window, or the callback text the page would receive. setUp
 * starts the main activity and finishes loading root before any test runs, so every test starts
 * from a one-window stack holding only root. Each call picks its own callback id, such as 101, and
 * the test reads the answer back with PageHost.callback. Frames are found by walking a window's
 * view tree with findFrame.
 */
package com.pelronor.hybird.md.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;

import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.md.engine.webview.pullrefresh.MDBrowser;
import com.pelronor.hybird.md.engine.window.MDFragmentManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The recording shadow keeps each webview's loaded URLs, evaluated scripts and history calls,
 * which the shadowOf checks below read back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageHost.RecordingWebView.class)
public class WindowsTest {
    private MDMainActivity activity;
    private MDWebview root;
    private MDFragmentManager windows;

    /**
     * Root must finish loading before tests call into it, the same step the first test repeats for
     * the second window before it checks that window's pageParam script.
     */
    @Before
    public void setUp() {
        activity = PageHost.startMain();
        root = PageHost.window(activity, "root");
        PageHost.finishLoading(root);
        windows = activity.getMdFragmentManager();
    }

    @Test
    public void openWinLoadsTheNamedWindowAndRefusesRootOrNoName() {
        PageHost.call(root, "md", "openWin", "{\"name\":\"second\",\"url\":\"second.html\",\"pageParam\":{\"id\":7}}", "101");
        MDWebview second = PageHost.window(activity, "second");
        assertEquals("file:///android_asset/widget/second.html", shadowOf(second).getLastLoadedUrl());
        assertEquals("second", windows.getTopWindowName());
        PageHost.finishLoading(second);
        // Once its load finishes, the new page receives pageParam as a md.setmdpinfo script, with
        // the JSON escaped inside a single-quoted string.
        assertTrue(PageHost.scripts.contains("md.setmdpinfo('pageParam','{\\\"id\\\":7}')"));

        PageHost.call(root, "md", "openWin", "{\"name\":\"root\",\"url\":\"other.html\"}", null);
        PageHost.call(root, "md", "openWin", "{\"url\":\"other.html\"}", null);
        // Both calls above are refused, one because it names the root window and one because it
        // gives no name, so the stack still holds only root and second.
        assertEquals(2, windows.getWindows().size());
    }

    @Test
    public void closingWindowAnswersItsOpenerAndCloseToWinPopsBack() {
        PageHost.call(root, "md", "openWin", "{\"name\":\"second\",\"url\":\"second.html\"}", "101");
        MDWebview second = PageHost.window(activity, "second");
        // The window being closed sends closeWin itself, and its effectResult is handed back to
        // the page that opened it.
        PageHost.call(second, "md", "closeWin", "{\"effectName\":\"second\",\"effectResult\":\"done\"}", null);
        assertNull(windows.findWindowFragment("second"));
        // Callback 101, given with the openWin above, answers with code 0 and result done, which
        // is the closing window's effectResult.
        assertEquals("'{\"code\":0,\"msg\":\"上级页面返回参数\",\"result\":\"done\"}',null", PageHost.callback("101"));

        PageHost.call(root, "md", "openWin", "{\"name\":\"a\",\"url\":\"a.html\"}", null);
        PageHost.call(PageHost.window(activity, "a"), "md", "openWin", "{\"name\":\"b\",\"url\":\"b.html\"}", null);
        // closeToWin from b back to root closes every window above root in one call, so a and b
        // both go and only root remains.
        PageHost.call(PageHost.window(activity, "b"), "md", "closeToWin", "{\"name\":\"root\"}", null);
        assertEquals("root", windows.getTopWindowName());
        assertEquals(1, windows.getWindows().size());
    }

    @Test
    public void windowAttributesAndScreenOrientation() {
        PageHost.call(root, "md", "setWinAttr", "{\"bgColor\":\"#ff0000\",\"slidBackEnabled\":false,\"allowEdit\":true}", null);
        assertFalse(windows.findWindowFragment("root").isSwipeBackEnable());
        // With allowEdit true the long-click listener returns false, so a long press is not
        // consumed and the webview's own handling still runs.
        assertFalse(shadowOf(root).getOnLongClickListener().onLongClick(root));
        PageHost.call(root, "md", "setScreenOrientation", "{\"orientation\":\"landscapeLeft\"}", null);
        // The value landscapeLeft maps to SCREEN_ORIENTATION_LANDSCAPE on the activity.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void framesAndFrameGroups() {
        // The rect is in dp and gives f1 a 100 by 100 size at y 50, while f2 gets no rect.
        PageHost.call(root, "md", "openFrame", "{\"name\":\"f1\",\"url\":\"f1.html\",\"rect\":{\"x\":0,\"y\":50,\"w\":100,\"h\":100}}", null);
        PageHost.call(root, "md", "openFrame", "{\"name\":\"f2\",\"url\":\"f2.html\"}", null);
        android.view.ViewGroup rootView = (android.view.ViewGroup) windows.findWindowFragment("root").getView();
        android.view.View f1 = findFrame(rootView, "f1");
        assertNotNull(f1);
        assertEquals("file:///android_asset/widget/f1.html", shadowOf(frameWebview(f1)).getLastLoadedUrl());

        PageHost.call(root, "md", "bringFrameToFront", "{\"from\":\"f1\"}", null);
        // Bringing f1 to the front moves it after f2 in child order, so f1 draws on top.
        assertTrue(rootView.indexOfChild(f1) > rootView.indexOfChild(findFrame(rootView, "f2")));
        PageHost.call(root, "md", "sendFrameToBack", "{\"from\":\"f1\"}", null);
        // Sending f1 to the back puts it at index 1, not 0, so it stays above the window's first
        // child.
        assertEquals(1, rootView.indexOfChild(f1));

        PageHost.call(root, "md", "setFrameAttr", "{\"name\":\"f1\",\"rect\":{\"x\":0,\"y\":0,\"w\":50,\"h\":50}}", null);
        // The new width of 50 dp becomes pixels as 50 times density plus 0.5, cut to an int: at
        // density 2 that is 100.5, giving 100.
        assertEquals((int) (50 * activity.getResources().getDisplayMetrics().density + 0.5f), f1.getLayoutParams().width);
        PageHost.call(root, "md", "execScript", "{\"frameName\":\"f1\",\"script\":\"go()\"}", null);
        assertEquals("go()", shadowOf(frameWebview(f1)).getLastEvaluatedJavascript());
        PageHost.call(root, "md", "doFrameAnimation", "{\"name\":\"f1\",\"alpha\":0.5,\"translation\":{\"x\":0,\"y\":-10},\"duration\":10}", "102");
        // Running the main looper for one second lets the 10 ms animation finish before its end
        // values are read.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(0.5f, f1.getAlpha(), 0.01f);
        // The y translation of -10 dp is rounded to pixels, so at density 1 it stays -10.
        assertEquals(Math.round(-10 * activity.getResources().getDisplayMetrics().density), f1.getTranslationY(), 0.01f);
        // Callback 102 answers status true once the animation has ended.
        assertEquals("'{\"status\":true}',null", PageHost.callback("102"));
        PageHost.call(root, "md", "closeFrame", "{\"name\":\"f1\"}", null);
        assertNull(findFrame(rootView, "f1"));

        // The group opens on index 1, and callback 103 reports the group's name and its current
        // index.
        PageHost.call(root, "md", "openFrameGroup", "{\"name\":\"g\",\"index\":1,\"frames\":[{\"name\":\"g0\",\"url\":\"g0.html\"},{\"name\":\"g1\",\"url\":\"g1.html\"}]}", "103");
        assertEquals("'{\"name\":\"g\",\"index\":1}',null", PageHost.callback("103"));
        PageHost.call(root, "md", "setFrameGroupIndex", "{\"name\":\"g\",\"index\":0}", null);
        // A change of index is answered on the same id 103 given at open, so the group keeps that
        // callback for later index changes.
        assertEquals("'{\"name\":\"g\",\"index\":0}',null", PageHost.callback("103"));
        PageHost.call(root, "md", "closeFrameGroup", "{\"name\":\"g\"}", null);
        // findFrame also looks inside nested FrameLayouts, so this checks that the group's frames
        // left the view tree along with the group.
        assertNull(findFrame(rootView, "g0"));
    }

    @Test
    public void eventsReachListeningPagesAndSystemEventsCannotBeSent() {
        PageHost.call(root, "md", "addEventListener", "{\"name\":\"myevent\"}", "104");
        // getEventList answers through the call's return value rather than a callback, as a JSON
        // array of the event names the page listens for.
        assertEquals("[\"myevent\"]", PageHost.call(root, "md", "getEventList", "{}", null));
        PageHost.call(root, "md", "openWin", "{\"name\":\"second\",\"url\":\"second.html\"}", null);
        MDWebview second = PageHost.window(activity, "second");
        PageHost.call(second, "md", "sendEvent", "{\"name\":\"myevent\",\"extra\":{\"a\":1}}", null);
        // The event sent from second reaches root's listener, and the extra object arrives as its
        // JSON text.
        assertEquals("'{\"a\":1}',null", PageHost.callback("104"));

        // Clearing the recorded scripts means the check below sees only what happens after this
        // point.
        PageHost.scripts.clear();
        PageHost.call(second, "md", "sendEvent", "{\"name\":\"keyback\"}", null);
        // keyback is a system event, so a page sending it fires no listener and callback 104 gets
        // nothing.
        assertNull(PageHost.callback("104"));

        PageHost.call(root, "md", "addEventListener", "{\"name\":\"notifyclicked\"}", "105");
        // An intent with this action is turned into the notifyclicked event, and its extra string
        // hello is passed to the listener.
        activity.onNewIntent(new android.content.Intent("com.pelronor.sendLocalNotification").putExtra("extra", "hello"));
        PageHost.idle();
        assertEquals("'hello',null", PageHost.callback("105"));

        PageHost.call(second, "md", "addEventListener", "{\"name\":\"keyback\"}", "106");
        // While second listens for keyback, the back press goes to that page as an event with an
        // empty string, and no window closes.
        activity.onBackPressed();
        assertEquals("second", windows.getTopWindowName());
        assertEquals("'',null", PageHost.callback("106"));
        PageHost.call(second, "md", "removeEventListener", "{\"name\":\"keyback\"}", null);
        // With the listener removed, back closes second and root is on top again.
        activity.onBackPressed();
        assertEquals("root", windows.getTopWindowName());

        activity.sendBroadcast(new android.content.Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        PageHost.idle();
        // Any connectionType assignment passes, so this checks only that the broadcast reached the
        // page, not which type it reported.
        assertTrue(PageHost.scripts.contains("setTimeout(function(){window.md.connectionType='wifi';},0)")
                || PageHost.scripts.toString().contains("window.md.connectionType="));

        // A page's extra that equals a window's name is data, not a target.
        PageHost.call(root, "md", "openWin", "{\"name\":\"shop\",\"url\":\"shop.html\"}", null);
        PageHost.call(PageHost.window(activity, "shop"), "md", "openFrame", "{\"name\":\"cart\",\"url\":\"cart.html\"}", null);
        MDWebview cart = frameWebview(findFrame((android.view.ViewGroup) windows.findWindowFragment("shop").getView(), "cart"));
        PageHost.call(root, "md", "addEventListener", "{\"name\":\"cartChanged\"}", "110");
        PageHost.call(cart, "md", "addEventListener", "{\"name\":\"cartChanged\"}", "111");
        // The extra is the name of the window holding cart, yet both listeners, root's and cart's
        // own, still receive it.
        PageHost.call(cart, "md", "sendEvent", "{\"name\":\"cartChanged\",\"extra\":\"shop\"}", null);
        assertEquals("'shop',null", PageHost.callback("110"));
        assertEquals("'shop',null", PageHost.callback("111"));
    }

    @Test
    public void historyFocusLaunchViewAndLocationServices() {
        PageHost.call(root, "md", "canGoBack", null, "107");
        // With no arguments, and with the recording webview holding no history by default, the
        // answer is status false.
        assertEquals("'{\"status\":false}',null", PageHost.callback("107"));
        // Once root's webview reports history, canGoBack by name answers true.
        shadowOf(root).setCanGoBack(true);
        PageHost.call(root, "md", "canGoBack", "{\"name\":\"root\"}", "107");
        assertEquals("'{\"status\":true}',null", PageHost.callback("107"));
        PageHost.call(root, "md", "goBack", "{\"name\":\"root\"}", null);
        // goBack by name calls through to root's webview exactly once.
        assertEquals(1, shadowOf(root).getGoBackInvocations());
        PageHost.call(root, "md", "canGoForward", "{\"name\":\"root\"}", "108");
        assertEquals("'{\"status\":false}',null", PageHost.callback("108"));
        PageHost.call(root, "md", "getFocus", null, "109");
        // Only the start of the answer, a code field, is checked here, not its value.
        assertTrue(PageHost.callback("109").startsWith("'{\"code\":"));
        // locationServicesEnabled answers through the return value rather than a callback.
        assertEquals("true", PageHost.call(root, "md", "locationServicesEnabled", "{}", null));

        // A running splash activity is needed so that removeLaunchView has a launch screen to
        // finish.
        android.app.Activity splash = org.robolectric.Robolectric.buildActivity(com.pelronor.hybird.md.engine.ui.SplashActivity.class).setup().get();
        PageHost.call(root, "md", "removeLaunchView", null, null);
        assertTrue(splash.isFinishing());
    }

    /**
     * Searches a window's child views depth first. An MDBrowser whose webview has the given name
     * is returned, and any FrameLayout is searched inside. The first match in child order wins,
     * and null means no frame has that name.
     */
    private static android.view.View findFrame(android.view.ViewGroup rootView, String name) {
        for (int i = 0; i < rootView.getChildCount(); i++) {
            android.view.View child = rootView.getChildAt(i);
            if (child instanceof MDBrowser && name.equals(((MDBrowser) child).getWebview().getName())) {
                return child;
            }
            if (child instanceof android.widget.FrameLayout) {
                android.view.View inGroup = findFrame((android.view.ViewGroup) child, name);
                if (inGroup != null) {
                    return inGroup;
                }
            }
        }
        return null;
    }

    /**
     * Casts without a check, so a null view or one that is not an MDBrowser makes the test fail
     * with an exception.
     */
    private static MDWebview frameWebview(android.view.View frame) {
        return ((MDBrowser) frame).getWebview();
    }
}
