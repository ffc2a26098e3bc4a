/*
 * Looks up, by name, public methods on an MDModule's runtime class that take two String arguments.
 * The MethodWrapper built for each name is memoized, so reflection runs once per name.
 */
package com.pelronor;

import android.util.Log;

import com.pelronor.hybird.md.engine.bridge.MDModule;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class MethodCache {
    MDModule module;
    Map<String, MethodWrapper> methodMap;

    public MethodCache(MDModule module) {
        this.module = module;
        methodMap = new HashMap<String, MethodWrapper>();
    }

    /**
     * Misses are cached too, as a wrapper built from a null method and null class, so a missing
     * name is not searched again. A null module gives null, which is stored but then looked up
     * again on every call.
     */
    public MethodWrapper getMethod(String methodName) {
        MethodWrapper method = methodMap.get(methodName);
        if (method != null) return method;
        method = findMethod(module, methodName);
        methodMap.put(methodName, method);
        return method;
    }

    private MethodWrapper findMethod(MDModule module, String methodName){
        MethodWrapper target = null;
        if (module != null) {
            Method method;
            Class clazz = null;
            try {
                method = module.getClass().getMethod(methodName, String.class, String.class);
            } catch (NoSuchMethodException e) {
                Logger.log("", 1, e.getMessage(), Log.DEBUG);
                method = null;
            }

            if (method != null) clazz = method.getReturnType();
            target = new MethodWrapper(method, clazz);
        }
        return target;
    }

}
