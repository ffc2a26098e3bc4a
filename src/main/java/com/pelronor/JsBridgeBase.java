/*
 * Defines an abstract dispatch entry that WebView JavaScript can call through
 * @JavascriptInterface, plus a dispatcher name constant.
 */
package com.pelronor;

import android.webkit.JavascriptInterface;

abstract public class JsBridgeBase {
    final public static String dispatcherName = "mdDispatcher";

    @JavascriptInterface
    abstract public String dispatch(java.lang.String module, java.lang.String method, java.lang.String argObject, final java.lang.String callback);
}
