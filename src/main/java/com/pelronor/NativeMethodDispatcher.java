/*
 * Static helpers that invoke a bridge method by name through its MethodWrapper and report whether
 * the method returns a value.
 */
package com.pelronor;

import com.pelronor.hybird.md.engine.bridge.JSBridge;

/**
 * Routes md.* calls to the bridge's public (params, callbackId) methods. A method that returns a
 * value is read by the page, so it runs on the calling thread (model 1); the others run on the
 * UI thread.
 */
public class NativeMethodDispatcher {

    public static String callNative(JSBridge bridge, String method, String params, String callbackId) {
        // The method's text result; for a void method this is null, and any answer goes through
        // the callback id.
        return bridge.getModuleExecuteInfo(method).invoke(bridge, params, callbackId);
    }

    public static int threadModel(String method) {
        try {
            // Example: a public JSBridge method String getInfo(String, String) gives 1 and a void
            // one gives 0; a name with no public two-String method also gives 0.
            return JSBridge.class.getMethod(method, String.class, String.class).getReturnType() == void.class ? 0 : 1;
        } catch (NoSuchMethodException e) {
            return 0;
        }
    }
}
