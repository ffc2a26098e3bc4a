/*
 * Process-wide singleton that ties the engine to one Application. init registers an ActivityStack
 * and an AppLifecycleTracker as activity lifecycle callbacks. The tracker's listener records the
 * foreground state and sends "foreground" or "background" events to an MDActivity's fragment
 * manager. The application and stack are static and set only by init, so getActivityStack,
 * getAppContext and getContext need init to have run first.
 */
package com.pelronor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.pelronor.hybird.md.engine.context.ActivityLifecycleListener;
import com.pelronor.hybird.md.engine.context.ActivityStack;
import com.pelronor.hybird.md.engine.window.MDActivity;

public class EngineManager {

    public static ActivityStack activityStack;
    private static Application application;
    /**
     * Null until the tracker first reports; 1 is foreground and 0 is background, and isForeground
     * reads null as not foreground.
     */
    private Integer foregroundState;
    public EngineModule engineModule;
    static EngineManager instance;
    AppLifecycleTracker lifecycleTracker;

    /**
     * Lazily creates the instance, taking the lock only while it is still null.
     */
    public static EngineManager getInstance() {
        if (instance == null) {
            synchronized (EngineManager.class) {
                if (instance == null) {
                    instance = new EngineManager();
                }
            }
        }
        return instance;
    }

    public boolean isForeground() {
        return foregroundState != null && foregroundState == 1;
    }

    public void setEngineModule(EngineModule engineModule) {
        this.engineModule = engineModule;
    }

    public void init(Application application) {
        // A stored application means init already ran, so later calls keep the first Application
        // and never register the callbacks twice.
        if (EngineManager.application != null) {
            //已经初始化
            return;
        }
        EngineManager.application = application;
        activityStack = new ActivityStack();
        application.registerActivityLifecycleCallbacks(activityStack);
        lifecycleTracker = new AppLifecycleTracker();
        application.registerActivityLifecycleCallbacks(lifecycleTracker);
        lifecycleTracker.setForegroundListener(new AppLifecycleTracker.ForegroundListener() {

            @Override
            public void onForeground(Activity activity) {
                foregroundState = 1;
                // Any activity updates the state, but only an MDActivity gets the event.
                if (activity != null && activity instanceof MDActivity) {
                    ((MDActivity) activity).getMdFragmentManager().dispatchEvent("foreground", "");
                }
            }

            @Override
            public void onBackground(Activity activity) {
                foregroundState = 0;
                if (activity != null && activity instanceof MDActivity) {
                    ((MDActivity) activity).getMdFragmentManager().dispatchEvent("background", "");
                }
            }
        });
    }

    public static ActivityStack getActivityStack() {
        return activityStack;
    }

    public Context getAppContext() {
        return application.getApplicationContext();
    }

    public void addLifecycleListener(ActivityLifecycleListener listener) {
        // The tracker exists only after init, so listeners added before init are dropped.
        if (lifecycleTracker != null) {
            lifecycleTracker.registerLifecycleListener(listener);
        }
    }

    public Context getContext() {
        return application.getApplicationContext();
    }
}
