/*
 * Routes calls from the page's md object to native module objects kept in a map by name. attach
 * registers a JSBridge module, creates the modules listed in config by reflection, and exposes an
 * mdDispatcher object whose dispatch looks up the module and hands the call to callModule.
 * callModule either returns the native result at once or posts the call to the UI thread and
 * returns null, leaving the answer to come back through a page callback. The modules map is shared
 * by all these paths and is filled during attach, so attach must run before the page calls md.
 */
package com.pelronor;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.pelronor.hybird.md.engine.bridge.INativieMethod;
import com.pelronor.hybird.md.engine.bridge.JSBridge;
import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.entity.ModuleInfo;
import com.pelronor.hybird.md.engine.util.MDConfigLoad;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;

public class ModuleBridge {

    private Context context;
    private MDWebview webview;
    private HashMap<String, MDModule> modules;

    /**
     * The context is later cast to Activity to post work to the UI thread, so it must be an
     * Activity.
     */
    public ModuleBridge(Context context, MDWebview webview) {
        this.context = context;
        this.webview = webview;
        modules = new HashMap<>();
    }

    /**
     * Works with the webView argument, not the stored field. A config module whose name matches
     * the JSBridge module's name replaces it, because put overwrites.
     */
    public void attach(MDWebview webView) {
        JSBridge bridge = new JSBridge(context, webView);
        modules.put(bridge.getModuleName(), bridge);

        loadModules(context, webView);

        // The dispatcher is registered only when the MDWebview is a real WebView; otherwise the
        // page's mdDispatcher calls find nothing.
        if (webView instanceof WebView) {
            dispatcher = new JsBridgeBase() {
                @Override
                @JavascriptInterface
                public String dispatch(String moduleName, String method, String param, String callback) {

                    // An unknown module name returns null to the page, which m.mdp passes on
                    // unchanged.
                    MDModule module = modules.get(moduleName);
                    if (module != null) {
                        Logger.log("",0,webView.getName() + " ：" + moduleName + "." + method + param,0);
                        return callModule(module, method, param, callback);
                    }
                    return null;
                }
            };
            // The name must match the mdDispatcher that the bootstrap script calls, and
            // @JavascriptInterface is what makes dispatch callable from the page.
            webView.addJavascriptInterface(dispatcher, "mdDispatcher");
        }
    }

    private JsBridgeBase dispatcher;

    /**
     * Lets native code run the same routing as the page; the returned string is discarded.
     */
    public void dispatch(String moduleName, String method, String param, String callback) {
        if (dispatcher != null) {
            dispatcher.dispatch(moduleName, method, param, callback);
        }
    }

    public Class<?> getReturnType(Method method) {
        return method.getReturnType();
    }

    /**
     * Finds a public method taking two Strings; returns null when the module or the method is
     * missing, after printing the exception.
     */
    public Method findMethod(String moduleName, String methodName) {
        Method method = null;
        MDModule module = modules.get(moduleName);
        if (module != null) {
            try {
                method = module.getClass().getMethod(methodName, String.class, String.class);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
        return method;
    }

    /**
     * If the module name is unknown, the instance invoke throws on the null target; the exception
     * is caught and the result is null.
     */
    public Object invokeMethod(String moduleName, Method method, String param, String callback) {
        Object result = null;
        MDModule module = modules.get(moduleName);
        try {
            result = method.invoke(module, param, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Two dispatch schemes: INativieMethod modules choose a thread model per method, and all
     * others supply a MethodWrapper that says whether the call is synchronous.
     */
    private String callModule(final MDModule module, final String methodName, final String param, final String callback) {
        String result = null;
        if (module instanceof INativieMethod) {
            final INativieMethod nativieMethod = ((INativieMethod) module);
            int model = nativieMethod.threadModel(methodName);
            // thread model 1: call directly and return the result
            if (model == 1) {
                result = nativieMethod.callNative(methodName, param, callback);
            } else {
                Activity activity = (Activity) context;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        nativieMethod.callNative(methodName, param, callback);
                    }
                });
            }
        } else {
            try {
                // Exceptions from the lookup or a synchronous invoke are caught here and leave the
                // result null; exceptions inside the posted runnable are not caught here.
                final MethodWrapper method = module.getModuleExecuteInfo(methodName);

                if (method.isSync()) {
                    result = method.invoke(module, param, callback);
                } else {
                    Activity activity = (Activity) context;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            method.invoke(module, param, callback);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Entries with an empty class name are skipped. A missing class or one without a (Context,
     * MDWebview) constructor leaves the constructor null, newInstance then throws, and that entry
     * is skipped.
     */
    public void loadModules(Context context, MDWebview webView) {
        for (ModuleInfo info : MDConfigLoad.getModuleInfo(context)) {
            String className = info.className;

            if (!TextUtils.isEmpty(className)) {
                MDModule module = null;

                try {
                    Constructor<?> constructor = findConstructor(className);
                    module = (MDModule) constructor.newInstance(context, webView);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (module != null) {
                    // Modules are stored under the config name, not the class name, and that is
                    // the name the page passes as navObj.
                    modules.put(info.name, module);
                }
            }
        }
    }

    public HashMap<String, MDModule> getModules() {
        return modules;
    }

    /**
     * Returns null, after printing the error, when the class or its public constructor cannot be
     * found.
     */
    private Constructor<?> findConstructor(String className) {
        Constructor<?> constructor = null;
        try {
            Class<?> moduleClass = Class.forName(className);
            constructor = moduleClass.getConstructor(new Class[]{Context.class, MDWebview.class});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return constructor;
    }

}
