/*
 * Turns native results into JavaScript calls and runs them in a WebView. buildCall and buildArgs
 * render a function name and string arguments as a call expression, each argument escaped and
 * single-quoted. The evaluate methods run that expression directly, on the UI thread, inside a
 * zero-delay setTimeout, or after a delay through a Handler; the callback helpers target
 * md.callByMDNativie and md.setmdpinfo from the bootstrap script.
 */
package com.pelronor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.pelronor.hybird.md.engine.util.MDBufferUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;

public class ScriptUtil {

    public static final String callbackName = "md.callByMDNativie";
    public static final String setInfoName = "md.setmdpinfo";

    /**
     * A Handler built without a Looper binds to the looper of the thread that first loads this
     * class, so that thread needs one, and delayed scripts run there.
     */
    private static final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            PendingScript script = (PendingScript)msg.obj;
            evaluateScript(script.webview, script.script);
        }
    };

    @SuppressLint("NewApi")
    public static void evaluateScript(MDWebview webView, String script) {
        if(webView != null) {
            // API 19 and above use evaluateJavascript; older versions fall back to loading a
            // javascript: URL.
            if(Build.VERSION.SDK_INT >= 19) {
                webView.evaluateJavascript(script, null);
            } else {
                webView.loadUrl("javascript:" + script);
            }

        }
    }

    public static void evaluateJs(MDWebview webView, String script) {
        // No null check and no version check, unlike evaluateScript.
        webView.evaluateJavascript(script, null);
    }

    public static void evaluateOnUiThread(final MDWebview webview, final String script) {
        // The WebView's context must be an Activity for this cast to succeed.
        Activity activity = (Activity)webview.getContext();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // The zero-delay setTimeout makes the call run after the page's current task
                // finishes, not in the middle of it.
                ScriptUtil.evaluateScript(webview, ScriptUtil.wrapWithTimeout(script));
            }
        });
    }

    /**
     * The delay is in milliseconds, and unlike the other paths the script is not wrapped in
     * setTimeout.
     */
    public static void evaluateDelayed(MDWebview webview, String script, long delay) {
        Message msg = Message.obtain();
        msg.obj = new PendingScript(webview, script);
        handler.sendMessageDelayed(msg, delay);
    }

    private static final String wrapWithTimeout(String script) {
        StringBuilder str = new StringBuilder();
        str.append("setTimeout(function(){");
        str.append(script);
        str.append("},0)");
        return str.toString();
    }

    public static void invokeCallback(MDWebview webView, String... args) {
        // Evaluates on the calling thread and defers only inside the page, so the caller must
        // already be on the WebView's thread.
        invokeDelayed(webView, callbackName, args);
    }

    public static void evaluateCallback(MDWebview webView, String... args) {
        // Goes through evaluateOnUiThread, so this form of callback can be sent from any thread.
        setInfoCall(webView, callbackName, args);
    }

    public static void setInfo(MDWebview webView, String... args) {
        // The args are the property name and its value: setInfo(w, "appName", "x") evaluates
        // md.setmdpinfo('appName','x') on the calling thread, with no setTimeout.
        String script = buildCall(setInfoName, args);
        evaluateScript(webView, script);
    }

    public static void invokeDelayed(MDWebview webView, String callbackName, String... args) {
        String script = ScriptUtil.wrapWithTimeout(buildCall(callbackName, args));
        evaluateScript(webView, script);
    }

    public static void setInfoCall(MDWebview webView, String name, String... args) {
        evaluateOnUiThread(webView, buildCall(name, args));
    }

    /**
     * For example, buildCall("md.callByMDNativie", "100", null, "ok") gives
     * md.callByMDNativie('100',null,'ok').
     */
    public static String buildCall(String name,String... args) {
        String argsString = buildArgs(args);
        StringBuilder sb = MDBufferUtil.getThreadSafeStringBuilder();
        sb.append(name);
        sb.append("(");
        sb.append(argsString);
        sb.append(')');
        return sb.toString();
    }

    /**
     * Null entries become a bare null and an empty string becomes ''; a null or empty array gives
     * an empty argument list.
     */
    public static String buildArgs(String... args) {
        StringBuilder sb = MDBufferUtil.getThreadSafeStringBuilder();

        if (args != null) {
            int l = args.length;

            for (int i = 0; i < l; i++) {
                String value = args[i];
                if (value != null) {
                    sb.append("'").append(escapeJs(value)).append("'");
                } else {
                    sb.append("null");
                }
                if (i < l - 1) {
                    sb.append(',');
                }
            }
        }

        return sb.toString();
    }

    public static String escapeJs(String source) {
        if (TextUtils.isEmpty(source)) {
            return source;
        }
        StringBuilder sb = new StringBuilder();

        final int length = source.length();
        char c;

        for (int i = 0; i < length; ++i) {
            c = source.charAt(i);
            switch (c) {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\'':
                    sb.append("\\\'");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '/':
                    sb.append("\\/");
                    break;
                case '\b':
                    sb.append("\\b");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    if (c < ' ') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }

            } /* switch */
        } /* for */
        return sb.toString();
    }
}
