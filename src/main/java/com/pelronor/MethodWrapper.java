/*
 * Holds a reflected module method and its return type so the bridge can tell synchronous from
 * asynchronous calls and invoke the method with (params, callbackId).
 */
package com.pelronor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A module method taking (params, callbackId). One that returns a value answers synchronously.
 */
public class MethodWrapper {
    private final Method method;
    /**
     * Null counts like void, so a wrapper built without a return type is asynchronous.
     */
    private final Class returnType;

    public MethodWrapper(Method method, Class returnType) {
        this.method = method;
        this.returnType = returnType;
    }

    public boolean isSync() {
        return returnType != null && returnType != void.class;
    }

    /**
     * The method's result as text; null for a void or missing method, or when it throws.
     */
    public String invoke(Object module, String param, String callback) {
        if (method == null) {
            return null;
        }
        try {
            Object result = method.invoke(module, param, callback);
            // Any non-null result is returned as text, for example an Integer 3 as "3".
            return result == null ? null : String.valueOf(result);
        } catch (IllegalAccessException | InvocationTargetException e) {
            Logger.log("", 2, method.getName() + ": " + (e.getCause() != null ? e.getCause() : e), 0);
            return null;
        }
    }
}
