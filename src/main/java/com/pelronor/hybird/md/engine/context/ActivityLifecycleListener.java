/*
 * Two lifecycle callbacks, each given the activity concerned.
 */
package com.pelronor.hybird.md.engine.context;

import android.app.Activity;

/**
 * 监听 activity 的停止与销毁
 */
public interface ActivityLifecycleListener {
    void onActivityStopped(Activity activity);

    void onActivityDestroyed(Activity activity);
}
