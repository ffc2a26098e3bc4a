/*
 * Hosts the app for the tests in this package. startMain resets the engine's static paths, clears
 * the recorded scripts and loads, and builds MDMainActivity. window and finishLoading then reach a
 * named window's webview and complete its page load. call invokes the mdDispatcher interface and
 * idles the main looper. callback, callbackData and awaitData read answers back out of the scripts
 * list, which RecordingWebView fills. Because scripts and loads are static, they carry over
 * between tests until startMain or a test clears them.
 */
package com.pelronor.hybird.md.engine;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.pelronor.JsBridgeBase;
import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.util.MDFileUtil;
import com.pelronor.hybird.md.engine.util.MDWebPathUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.md.engine.window.MDActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Test host: starts the app's activity, finishes page loads as the WebView would, calls
 * window.md through the page's mdDispatcher and keeps every script the native side evaluated.
 */
public class PageHost {
    /**
     * Static and appended to from the main looper; callback reads it newest first.
     */
    public static final List<String> scripts = new ArrayList<>();
    public static final List<String> loads = new ArrayList<>();

    /** Records every evaluated script, beside what ShadowWebView keeps. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Recorded first; super still runs, so ShadowWebView's own bookkeeping is kept as
            // well.
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }

        @Implementation
        protected void loadUrl(String url, java.util.Map<String, String> headers) {
            loads.add(url);
            super.loadUrl(url, headers);
        }
    }

    public static MDMainActivity startMain() {
        // Paths are reset before the activity is built, so the engine works them out for this
        // test's application.
        resetPaths();
        scripts.clear();
        loads.clear();
        MDMainActivity activity = Robolectric.buildActivity(MDMainActivity.class).setup().get();
        // Drains the main looper, so work posted during startup has run before the activity is
        // returned.
        idle();
        return activity;
    }

    public static MDWebview window(MDActivity activity, String name) {
        // Looks the window up by name through the activity's fragment manager. UpdatesTest polls
        // findWindowFragment until it is non-null before calling this.
        return activity.getMdFragmentManager().findWindowFragment(name).getMainWebview();
    }

    /** What the WebView does when the page it was given has loaded. */
    public static void finishLoading(MDWebview webview) {
        // Passes the shadow's last loaded URL as the page that finished.
        shadowOf(webview).getWebViewClient().onPageFinished(webview, shadowOf(webview).getLastLoadedUrl());
        idle();
    }

    /** A page's md.X(params, fn) call: returns what dispatch answers synchronously. */
    public static String call(MDWebview webview, String module, String method, String json, String callbackId) {
        // Fetches the object registered under mdDispatcher, the same object page scripts call
        // into.
        JsBridgeBase dispatcher = (JsBridgeBase) shadowOf(webview).getJavascriptInterface("mdDispatcher");
        String result = dispatcher.dispatch(module, method, json, callbackId);
        // Idling runs main-looper work posted by the dispatch. Answers sent from other threads
        // still need awaitData.
        idle();
        return result;
    }

    /** The data and error the page's callback got, as the script md.callByMDNativie('id',...) passed them. */
    public static String callback(String callbackId) {
        String prefix = "md.callByMDNativie('" + callbackId + "',";
        // Searches newest first, so a reused callbackId (906 and 912 are sent twice) yields its
        // latest answer.
        for (int i = scripts.size() - 1; i >= 0; i--) {
            int at = scripts.get(i).indexOf(prefix);
            if (at >= 0) {
                String call = scripts.get(i).substring(at + prefix.length());
                // Two endings are handled: a script ending in ")},0)" loses those five characters,
                // and any other loses its last character. For example, the tail "'{}',null)"
                // becomes "'{}',null".
                call = call.endsWith(")},0)") ? call.substring(0, call.length() - 5) : call.substring(0, call.length() - 1);
                return unescape(call);
            }
        }
        return null;
    }

    /** Undoes ScriptUtil.escapeJs inside the quoted arguments. */
    private static String unescape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A backslash at the very end has nothing to escape, so it is kept as is.
            if (c != '\\' || i + 1 == s.length()) {
                sb.append(c);
                continue;
            }
            char next = s.charAt(++i);
            switch (next) {
                case 'n':
                    sb.append('\n');
                    break;
                case 'r':
                    sb.append('\r');
                    break;
                case 't':
                    sb.append('\t');
                    break;
                case 'b':
                    sb.append('\b');
                    break;
                case 'f':
                    sb.append('\f');
                    break;
                case 'u':
                    sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                    i += 4;
                    break;
                default:
                    // Any other escaped character, such as a quote or a backslash, is kept
                    // literally without its backslash.
                    sb.append(next);
            }
        }
        return sb.toString();
    }

    /**
     * The engine keeps its widget paths in statics, which outlive a test's app: every start begins
     * with no installed main widget or micro-app.
     */
    public static void resetAppFiles() {
        resetPaths();
        // Removes the installed main widget under the app data path and the swgt folder under
        // filesDir, recursively.
        delete(new java.io.File(MDFileUtil.getAppDataPath(), "widget_main"));
        delete(new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "swgt"));
    }

    /** MDFileUtil's paths and FileProvider's roots, worked out again for this test's app. */
    static void resetPaths() {
        try {
            // These MDFileUtil statics are set to null, so its getters work them out again for the
            // current application.
            for (String name : new String[]{"baseSdcardPath", "sdcardPath", "comSdcardPath", "appSdcardPath",
                    "appDataPath", "appLoaderWidgetPath"}) {
                java.lang.reflect.Field field = MDFileUtil.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
            // Clears FileProvider's static cache, so its roots are built again from this test's
            // application.
            java.lang.reflect.Field providers = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            providers.setAccessible(true);
            ((java.util.Map<?, ?>) providers.get(null)).clear();
            java.lang.reflect.Field widget = MDFileUtil.class.getDeclaredField("appDataWidgetPath");
            widget.setAccessible(true);
            // appDataWidgetPath is set directly from the freshly computed app data path rather
            // than nulled.
            widget.set(null, MDFileUtil.getAppDataPath() + "/widget_main/widget/");
        } catch (ReflectiveOperationException e) {
            // Any reflection failure turns into a test failure instead of leaving stale paths in
            // place.
            throw new AssertionError(e);
        }
        MDWebPathUtil.URL_HTML_PATH_REALSE = null;
    }

    static void delete(java.io.File file) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion.
        // Children are deleted before their directory.
        java.io.File[] children = file.listFiles();
        if (children != null) {
            for (java.io.File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /** The data a page's callback got, as a JSON object. */
    public static com.alibaba.fastjson.JSONObject callbackData(String callbackId) {
        String args = callback(callbackId);
        // The arguments look like "'{...}',null" or "'{...}','error'". The code cuts at the last
        // "'," or the last "','" respectively and drops the opening quote. For example,
        // "'{\"code\":0}',null" gives {"code":0}.
        String data = args.substring(1, args.lastIndexOf(args.endsWith("null") ? "'," : "','"));
        return com.alibaba.fastjson.JSON.parseObject(data);
    }

    /** The data of the callback, once the page has got it (the answer may come from another thread). */
    public static com.alibaba.fastjson.JSONObject awaitData(String callbackId) {
        // Up to 500 rounds of idle plus MicroAppsTest.sleep. callbackData is read after the loop
        // whether or not an answer came.
        for (int i = 0; i < 500 && callback(callbackId) == null; i++) {
            idle();
            MicroAppsTest.sleep();
        }
        return callbackData(callbackId);
    }

    public static void assertData(String expected, String callbackId) {
        // Compares parsed objects, so key order and spacing in the script do not matter.
        org.junit.Assert.assertEquals(com.alibaba.fastjson.JSON.parseObject(expected), callbackData(callbackId));
    }

    public static void idle() {
        // Runs everything currently queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
