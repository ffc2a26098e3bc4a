/*
 * Tracks live activities in creation order by acting as the application's lifecycle callbacks.
 * Creation appends an activity, destruction removes it wherever it sits, and the top is the last
 * element. All list access is synchronized on the instance.
 */
package com.pelronor.hybird.md.engine.context;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录已创建、尚未销毁的 activity，最后创建的在栈顶
 */
public class ActivityStack implements Application.ActivityLifecycleCallbacks {

    private final List<Activity> activities = new ArrayList<>();

    public synchronized Activity getTopActivity() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    public synchronized void removeTopActivity() {
        // Only forgets the top entry without finishing that activity; an empty stack is left as it
        // is.
        if (!activities.isEmpty()) {
            activities.remove(activities.size() - 1);
        }
    }

    public synchronized void finishAllActivities() {
        // Iterates over a copy so the list can change while activities finish. Clearing afterwards
        // drops them at once instead of waiting for each onActivityDestroyed.
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
        activities.clear();
    }

    @Override
    public synchronized void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Removing first stops an activity from being listed twice if it is reported as created
        // again; it then moves to the top.
        activities.remove(activity);
        activities.add(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public synchronized void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
    }
}
