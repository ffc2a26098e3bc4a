/*
 * Counts started activities to detect when the whole app enters the foreground or background. It
 * also passes stop and destroy events on to the registered ActivityLifecycleListener objects. The
 * count rises in onActivityStarted and falls in onActivityStopped, and the foreground listener
 * hears only the crossings 0 to 1 and 1 to 0.
 */
package com.pelronor;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.pelronor.hybird.md.engine.context.ActivityLifecycleListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Counts started activities: the first start brings the app to the foreground and the last stop
 * sends it to the background. Stop and destroy are handed on to the registered listeners.
 */
public class AppLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    public interface ForegroundListener {
        void onForeground(Activity activity);

        void onBackground(Activity activity);
    }

    /**
     * Started minus stopped activities. When the next activity starts before the previous one
     * stops, the count goes 1, 2, 1 and no background event fires in between.
     */
    private int startedCount = 0;
    private ForegroundListener foregroundListener;
    private final List<ActivityLifecycleListener> listeners = new ArrayList<>();

    public void setForegroundListener(ForegroundListener foregroundListener) {
        this.foregroundListener = foregroundListener;
    }

    public void registerLifecycleListener(ActivityLifecycleListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
        if (startedCount == 1 && foregroundListener != null) {
            foregroundListener.onForeground(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedCount--;
        if (startedCount == 0 && foregroundListener != null) {
            foregroundListener.onBackground(activity);
        }
        // Iterates over a copy so a listener can register another listener during this callback
        // without breaking the loop.
        for (ActivityLifecycleListener listener : new ArrayList<>(listeners)) {
            listener.onActivityStopped(activity);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Also iterates over a copy, for the same reason as in onActivityStopped.
        for (ActivityLifecycleListener listener : new ArrayList<>(listeners)) {
            listener.onActivityDestroyed(activity);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
