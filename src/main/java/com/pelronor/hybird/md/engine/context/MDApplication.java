/*
 * Application subclass that keeps a static handle to itself and to an ActivityStack. In onCreate
 * it registers the stack and an AppLifecycleTracker to receive activity callbacks. The static
 * getters return null until onCreate has run.
 */
package com.pelronor.hybird.md.engine.context;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.blankj.utilcode.util.Utils;
import com.pelronor.AppLifecycleTracker;

/**
 * 应用入口：保存应用上下文与 activity 栈
 */
public class MDApplication extends Application {

    private static MDApplication instance;
    private static ActivityStack stack;
    private final AppLifecycleTracker lifecycleTracker = new AppLifecycleTracker();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        stack = new ActivityStack();
        // Registered in onCreate, before any activity exists, so the stack sees every activity.
        registerActivityLifecycleCallbacks(stack);
        registerActivityLifecycleCallbacks(lifecycleTracker);
        Utils.init(this);
    }

    public static MDApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        // Dereferences instance, so calling this before onCreate throws NullPointerException.
        return instance.getApplicationContext();
    }

    public static ActivityStack getStack() {
        return stack;
    }

    /**
     * 可调试的构建即测试环境
     */
    public boolean isShowDebug() {
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public void setActivityLifecycleListener(ActivityLifecycleListener listener) {
        // Listeners go to the tracker, which receives the same activity callbacks as the stack.
        lifecycleTracker.registerLifecycleListener(listener);
    }
}
