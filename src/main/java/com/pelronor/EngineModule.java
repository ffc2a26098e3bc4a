/*
 * Contract for a pluggable engine. It is set up from an Application, Context and Intent, attached
 * to a FragmentActivity or a container ViewGroup, and observed through StateListener. It is also
 * queried for readiness and config, and ended by release or destroy.
 */
package com.pelronor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.pelronor.hybird.md.engine.entity.ConfigInfo;

public interface EngineModule {

    /**
     * A key string plus four int model types, 1 to 4, for use with setModelType.
     */
    public static final String LUNCH_MODEL_TYPE_KEY = "LunchModelTypeWhat";
    public static final int MODEL_TYPE_1 = 1;
    public static final int MODEL_TYPE_2 = 2;
    public static final int MODEL_TYPE_3 = 3;
    public static final int MODEL_TYPE_4 = 4;

    void setModelType(int mode);

    void attachActivity(Activity activity);

    /**
     * Declared to throw Exception, so callers must handle a failed start.
     */
    void initEngine(Application application, Context context, Intent initIntent) throws Exception;

    void attachToActivity(FragmentActivity containerFragment);

    void attachToContainer(FragmentActivity containerActivity, ViewGroup container);

    void addStateListener(StateListener listener, boolean fireWinked);

    View createView(FragmentActivity containerActivity);

    String getEngineName();

    boolean isReady();

    boolean isAlive();

    void release();

    boolean isInitialized();

    ConfigInfo getConfigInfo();

    void setHomePage(String param);

    void resumeEngine();

    void destroy();
}
