/*
 * Hosts a hybrid web app inside one activity and drives its startup. onCreate builds a transparent
 * root layout holding a fragment container with the fixed id 65537, loads the config
 * synchronously, registers a network receiver and starts keyboard measurement; checkWidget then
 * picks which config to use, possibly re-extracting the bundled widget.zip first, and hands the
 * result to loadIndex. loadIndex starts an update check, applies orientation, debug, background,
 * status-bar and full-screen settings, and opens the "root" window. Update callbacks re-check the
 * splash and the main widget. Several settings are written to static shared state
 * (MDConstants.orientationMap, MDConstants.FRAME_BACKGROUNDCOLOR, Logger.debugEnabled,
 * GlobalState.state) that other classes read.
 */
package com.pelronor.hybird.md.engine.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.RequiresApi;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelronor.AppLoader;
import com.pelronor.AppState;
import com.pelronor.GlobalState;
import com.pelronor.LoaderChecker;
import com.pelronor.MicroAppUpdater;
import com.pelronor.ReceiverEntry;
import com.pelronor.ScriptUtil;
import com.pelronor.ShakeDetector;
import com.pelronor.UpdateCallback;
import com.pelronor.UpdateDialog;
import com.pelronor.ViewFactory;
import com.pelronor.ZipUtils;
import com.pelronor.hybird.md.engine.bridge.OrientationSubmit;
import com.pelronor.hybird.md.engine.context.ActivityLifecycleListener;
import com.pelronor.hybird.md.engine.context.MDApplication;
import com.pelronor.hybird.md.engine.entity.ConfigInfo;
import com.pelronor.hybird.md.engine.entity.WindowParam;
import com.pelronor.hybird.md.engine.ui.dialog.CustomTextView;
import com.pelronor.hybird.md.engine.util.ActivityUtils;
import com.pelronor.hybird.md.engine.util.DensityUtil;
import com.pelronor.hybird.md.engine.util.MDConfigLoad;
import com.pelronor.hybird.md.engine.util.MDConstants;
import com.pelronor.hybird.md.engine.util.MDFileUtil;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDNativeUtils;
import com.pelronor.hybird.md.engine.util.MDResourcesUtil;
import com.pelronor.hybird.md.engine.util.MDSharedPreference;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.util.MDWebPathUtil;
import com.pelronor.hybird.md.engine.util.PermissionUtils;
import com.pelronor.hybird.md.engine.webview.MDBrowserCache;
import com.pelronor.hybird.md.engine.window.MDWindow;
import com.pelronor.immersionbar.ImmersionUtils;
import com.pelronor.microapplication.MicroApplication;
import com.pelronor.microapplication.entity.CheckResourceResult;
import com.pelronor.microapplication.entity.MicResource;
import com.pelronor.Logger;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * submit, from OrientationSubmit, sets the requested orientation directly; unlike
 * setSreenOrientation it does not record anything in MDConstants.orientationMap.
 */
public class MDMainActivity extends BaseLoadedFinish implements OrientationSubmit {
    /**
     * Set in onCreate only when the launch intent's action equals the literal checked there.
     * handleSplashFinish reads it and forwards it to the root window's web view once the splash is
     * done.
     */
    private String jpushData = null;
    private static final String SHARE_PREFERENCE_NAME = "EmotionKeyBoard";
    /**
     * Preference key under which the measured soft-keyboard height is stored as a decimal string;
     * getKeyBoardHeight reads it and the layout listener writes it.
     */
    private static final String SHARE_PREFERENCE_SOFT_INPUT_HEIGHT = "sofe_input_height";
    /**
     * When set, dispatchKeyEvent passes the characters of every key event to it before normal
     * dispatch.
     */
    public KeyEventListener keyEventListener;
    /**
     * 存储需要注册的广播的集合
     */
    public Map<String, ReceiverEntry> broadcastReceiverMap = new HashMap<>();
    public final static int permissionRequestWaht = 1;
    /**
     * Stays null until initNetworkListener runs. The null check there makes registration happen
     * once, and onDestroy unregisters only when it is non-null.
     */
    private NetworkChangeReceiver networkChangeReceiver;
    /**
     * Fragment container whose id 65537 must match the value returned by setContainerViewId.
     */
    private FrameLayout viewContainer;
    /**
     * Filled by checkVersion from "android.channel" in the micro-app config. It is shown in the
     * debug update dialog and stays null if that read never succeeds.
     */
    private String android_channel;

    private MicResource micResource;
    /**
     * Passed to MicroAppUpdater.checkUpdate by runMicroAppUpdate and by the release branch of
     * runMdlifeUpdate.
     */
    private UpdateCallback iUpdateAppCallback = new UpdateCallback() {
        /**
         * 更新回调接口
         */
        @Override
        @RequiresApi(api = Build.VERSION_CODES.Q)
        public void onUpdateResult(int code, String msg, String url) {
            // Any non-zero code re-checks the splash and the main widget; code 0 skips both and
            // only the debug dialog below may follow.
            if (code != 0) {
                //对引导闪屏更新
                checkSplash();
                //对微应用重新验证
                checkWidgetUpdate();
            }

            // In debug builds the update URL, channel and raw response are shown in a dialog,
            // whatever the code.
            if (MDApplication.getInstance().isShowDebug()) {
                StringBuilder sb = new StringBuilder();
                sb.append("更新地址：").append(url).append("\n").append("渠道id：").append(android_channel).append("\n")
                        .append("更新返回：").append(msg);

                CustomTextView textView = new CustomTextView(MDMainActivity.this);
                textView.setText(sb.toString());

                // indexOf returns the first occurrence, so the red span starts wherever msg first
                // appears in the assembled text.
                int start = sb.indexOf(msg);

                // 富文本
                SpannableString spannableString = new SpannableString(textView.getText());
                // The span covers exactly msg.length() characters from start, so only the response
                // text is colored red.
                spannableString.setSpan(new ForegroundColorSpan(Color.RED), start,
                        start + msg.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                textView.setText(spannableString);
                // The dialog's only button just dismisses it; no other action follows.
                showCancelDialog("检测更新", textView, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }
        }

        @Override
        public void onDismiss() {
        }

        @Override
        public Activity getActivity() {
            // Lets the updater show its UI on this activity.
            return MDMainActivity.this;
        }
    };

    /**
     * Removing the saved fragment state after super has written it means a recreated activity
     * starts with no restored fragments and rebuilds its windows from config instead.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            if (clearFragmentsTag()) {
                outState.remove(BUNDLE_FRAGMENTS_KEY);
            }
        }
    }

    /**
     * Hook for subclasses; returning false keeps the saved fragment state in both
     * onSaveInstanceState and onCreate.
     */
    protected boolean clearFragmentsTag() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The key must be removed before super.onCreate, because that call restores fragments from
        // the bundle.
        if (savedInstanceState != null) {
            if (clearFragmentsTag()) {
                savedInstanceState.remove(BUNDLE_FRAGMENTS_KEY);
            }
        }

        // requestWindowFeature has to run before any content is set on the window, so it precedes
        // setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        //开启硬件加速
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        // A fresh AppState is installed on every creation, replacing whatever an earlier instance
        // left.
        GlobalState.state = new AppState();
        try {
            Intent intent = getIntent();
            // The isEmpty check keeps a null action from reaching equals; only the one literal
            // action reads the extra data.
            if (null != intent && !TextUtils.isEmpty(intent.getAction()) && intent.getAction().equals("jpush")) {
                Bundle bundle = getIntent().getExtras();
                if (bundle != null) {
                    jpushData = bundle.getString("jpushData");
                }
                // jpushData may still be null here when the intent had no extras.
                Logger.log("", 1, jpushData, 0);
            }
        } catch (Exception ex) {
            // Any exception while reading the intent is only logged, and startup continues with
            // jpushData unchanged.
            MDModlueUtil.log("MDMainActivity接收intent字段异常!!!!");
        }

        FrameLayout mainActivityLayout = ViewFactory.createFrameLayout(this.getApplicationContext());
        mainActivityLayout.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        mainActivityLayout.setBackgroundColor(Color.TRANSPARENT);

        this.viewContainer = ViewFactory.createFrameLayout(this.getApplicationContext());
        // The container's id must equal setContainerViewId's return value so fragments land in
        // this view.
        this.viewContainer.setId(65537);
        mainActivityLayout.addView(this.viewContainer);
        // In debug the 50dp marker is added after the container, so it draws above the web content
        // in the top-right corner.
        if (MDApplication.getInstance().isShowDebug()) {
            //添加一个测试环境标记
            ImageView testImageView = new ImageView(this);
            testImageView.setImageResource(MDResourcesUtil.getResDrawableID("icon_test"));
            testImageView.setAdjustViewBounds(true);
            FrameLayout.LayoutParams layout_params = new FrameLayout.LayoutParams(DensityUtil.dip2px(this, 50), DensityUtil.dip2px(this, 50));
            layout_params.gravity = Gravity.RIGHT | Gravity.TOP;
            mainActivityLayout.addView(testImageView, layout_params);
        }
        // 隐藏软键盘
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The content view must exist before checkWidget runs, because loadIndex opens the root
        // window into the container.
        setContentView(mainActivityLayout);
        // May be null when the app loader is not ready; checkWidget then passes null on and
        // loadIndex stops after its update check.
        ConfigInfo config = handleLoadConfigInfo();
        //初始化广播接收器
        initNetworkListener();
        // 获取键盘高度，如果存在sp中
        addOnSoftKeyBoardVisibleListener();
        checkWidget(config);
    }

    /**
     * Hook for subclasses; returning false makes loadIndex skip checkVersion entirely.
     */
    protected boolean shouldPerformUpdateCheck() {
        return true;
    }

    /**
     * Both strings need at least three dot-separated integer parts: fewer parts throw
     * ArrayIndexOutOfBoundsException, non-numeric parts throw NumberFormatException, a null
     * argument throws NullPointerException, and parts after the third are ignored. Example:
     * "1.10.0" vs "1.9.3" has equal majors and minor 10 > 9, so the result is positive.
     */
    public static int compareVersions(String version1, String version2) {
        String[] v1Parts = version1.split("\\.");
        String[] v2Parts = version2.split("\\.");

        int major1 = Integer.parseInt(v1Parts[0]);
        int minor1 = Integer.parseInt(v1Parts[1]);
        int patch1 = Integer.parseInt(v1Parts[2]);

        int major2 = Integer.parseInt(v2Parts[0]);
        int minor2 = Integer.parseInt(v2Parts[1]);
        int patch2 = Integer.parseInt(v2Parts[2]);

        // Major decides first, then minor, then patch; the result is -1, 0 or 1 from
        // Integer.compare.
        if (major1 != major2) {
            return Integer.compare(major1, major2);
        }
        if (minor1 != minor2) {
            return Integer.compare(minor1, minor2);
        }
        return Integer.compare(patch1, patch2);
    }

    /**
     * Chooses the config that loadIndex receives. Without the release flag, a config or the
     * micro-app JSON, the config passed in is used unchanged.
     */
    public void checkWidget(ConfigInfo config) {
        JsonObject microAppJson = MDModlueUtil.getMicroAppJSON(this);
        if (MDConstants.PATH_REALSE && config != null && microAppJson != null) {
            MicroApplication micoreApp = MicroApplication.getInstance(this.getApplication());
            // Only a result of 0 leads on to the version comparison; any other value loads the
            // config passed in.
            CheckResourceResult result = micoreApp.checkMainkResource();
            if(result.getResult() == 0) {
                String resourceNum = result.getResourceNum();
                ConfigInfo loadConfig;
                // A resource number of "widget" loads through the default path with null; any
                // other value is passed to the loader as is.
                if (!resourceNum.equals("widget")) {
                    loadConfig = handleLoadConfigInfo(resourceNum);
                } else {
                    loadConfig = handleLoadConfigInfo(null) ;
                }

                // If the checked config or its appInfo is missing, configVersion is null;
                // compareVersions then throws, and the catch below loads loadConfig.
                String configVersion = loadConfig != null && loadConfig.appInfo != null ? loadConfig.appInfo.version : null;
                PackageManager packageManager = getPackageManager();
                try {
                    PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
                    String currentVersion = packageInfo.versionName;
                    //如果当前版本大于配置资源版本，那么更新配置资源
                    if(compareVersions(currentVersion, configVersion) > 0) {
                        Observable<ConfigInfo> updated = updateWidgetFromAssets(config, currentVersion);
                        // On success the emitted config is loaded; on error the fallback is the
                        // config passed into checkWidget, not loadConfig.
                        updated.subscribe(new Consumer() {
                            @Override
                            public void accept(Object o) throws Exception {
                                applyInfo((ConfigInfo) o);
                            }
                            public void applyInfo(ConfigInfo info) throws Exception {
                                loadIndex(info);
                            }
                        }, new Consumer() {
                            @Override
                            public void accept(Object o) throws Exception {
                                applyError((Throwable) o);
                            }

                            public void applyError(Throwable info) throws Exception {
                                loadIndex(config);
                            }
                        });
                    } else {
                        loadIndex(loadConfig);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // When the package info cannot be read or a version cannot be compared, the
                    // version comparison is skipped and the checked config is loaded as is.
                    loadIndex(loadConfig);
                }
            } else {
                // A non-zero check result ignores the checked resource and loads the startup
                // config.
                loadIndex(config);
            }
        } else {
            loadIndex(config);
        }
    }

    /**
     * Reads widget/config.json from inside the bundled widget.zip to find its rVersion, unzips the
     * widget under that version, then writes the installed app version into appInfo.version of the
     * extracted config.json. Any exception thrown here reaches the subscriber's error consumer.
     */
    public Observable<ConfigInfo> updateWidgetFromAssets(ConfigInfo config, String version) {
        return Observable.create(new ObservableOnSubscribe<ConfigInfo>() {
            @Override
            public void subscribe(ObservableEmitter<ConfigInfo> observableEmitter) throws Exception {
                String configResult = ZipUtils.readZipEntry(MDMainActivity.this, "widget.zip", "widget/config.json");
                JsonObject configObj = new JsonParser().parse(configResult).getAsJsonObject();
                String rVersion = null;
                // Without "rVersion" the value stays null and is passed as is to both unzipWidget
                // and the widget path lookup.
                if (configObj.has("rVersion")) {
                    rVersion = configObj.get("rVersion").getAsString();
                }
                boolean result = ZipUtils.unzipWidget(MDMainActivity.this, rVersion, true);
                if (result) {
                    //读取解压后的配置信息
                    File configFile = new File(MDFileUtil.getRealseWidgetPath(MDMainActivity.this, rVersion).toString() + File.separator + "config.json");
                    String configJson = MDFileUtil.readJsonFile(configFile);
                    //如果assets 更新成功，则写入版本号
                    if (!TextUtils.isEmpty(configJson)) {
                        JsonObject configJsonObject = new JsonParser().parse(configJson).getAsJsonObject();
                        if (configJsonObject.has("appInfo")) {
                            JsonObject appInfoObject = configJsonObject.get("appInfo").getAsJsonObject();
                            appInfoObject.addProperty("version", version);
                            configJsonObject.add("appInfo", appInfoObject);
                            MDFileUtil.writeJsonToFile(configFile.getAbsolutePath(), configJsonObject.toString());
                        }
                        // The emitted ConfigInfo is parsed from configJson as it was read, so it
                        // does not contain the version stamped into the file just above.
                        ConfigInfo loadConfig = MDGsonUtil.getInstance().fromJson(configJson, ConfigInfo.class);
                        observableEmitter.onNext(loadConfig);
                        observableEmitter.onComplete();
                        return;
                    }
                }
                // Fallback emission when the unzip fails or the extracted config is empty.
                observableEmitter.onNext(config);
                observableEmitter.onComplete();


            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Loads the config on a background thread and passes it to loadIndex on the UI thread via
     * onPostExecute. Both steps sit in overridable hooks, and the private constructor limits
     * creation to this activity.
     */
    class ConfigLoadTask extends AsyncTask<Void, Void, ConfigInfo> {
        private ConfigLoadTask() {
        }

        @Override
        protected ConfigInfo doInBackground(Void... voids) {
            return loadConfigInBackground(voids);
        }

        @Override
        protected void onPostExecute(ConfigInfo config) {
            applyLoadedConfig(config);
        }

        protected void applyLoadedConfig(ConfigInfo config) {
            loadIndex(config);
        }

        protected ConfigInfo loadConfigInBackground(Void... voids) {
            return handleLoadConfigInfo();
        }
    }

    /**
     * Only the local-notification action is handled: its "extra" string is dispatched to the
     * windows as a "notifyclicked" event, and other actions are ignored.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        //通知点击事件
        String action = intent.getAction();
        if ("com.pelronor.sendLocalNotification".equals(action)) {
            String extra = intent.getStringExtra("extra");
            getMdFragmentManager().dispatchEvent("notifyclicked", extra);
        }
    }

    /**
     * Installs a lifecycle listener on the application. When a destroyed activity is an instance
     * of the launcher activity class, this activity is made visible again; stop events do nothing.
     */
    void initDispalyListener() {
        //监听activity声明周期
        MDApplication.getInstance().setActivityLifecycleListener(new ActivityLifecycleListener() {

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (ActivityUtils.getLancherActivityClass().isInstance(activity)) {
                    MDMainActivity.this.setVisible(true);
                }

            }

            @Override
            public void onActivityStopped(Activity activity) {
            }
        });
    }

    /**
     * Saved-state key for support-library fragments; removed in onSaveInstanceState and onCreate
     * when clearFragmentsTag returns true.
     */
    private static final String BUNDLE_FRAGMENTS_KEY = "android:support:fragments";

    /**
     * Builds the window named "root", which handleSplashFinish looks up by that name. url keeps
     * the configured default source, realUrl is its local path, and each defaultFrames element
     * must be a JSON object, converted to a WindowParam through Gson.
     */
    private void openRootWindow(ConfigInfo configInfo) {
        //生成默认window信息，并打开窗体
        WindowParam param = new WindowParam();
        param.name = "root";
        // loadIndex only calls this after its null checks, but a null config would still start an
        // empty "root" window.
        if (null != configInfo) {
            param.url = configInfo.defaultSrc;
            param.realUrl = MDWebPathUtil.getUrlNativePath(this, configInfo.defaultSrc, null);
            JsonArray frames = configInfo.defaultFrames;
            if (frames != null) {
                param.frames = new ArrayList<WindowParam>();
                for (int i = 0; i < frames.size(); i++) {
                    JsonObject obj = (JsonObject) frames.get(i);
                    WindowParam frameParam = MDGsonUtil.getInstance().fromJson(obj.toString(), WindowParam.class);
                    param.frames.add(frameParam);
                }
            }
            if (configInfo.appSetting != null) {
                param.allowEdit = configInfo.appSetting.allowEdit;
            }
        }
        startWindow(param);
    }

    @Override
    public void onPageLoadFish() {
    }

    @Override
    public void onPageLoadError() {
    }

    @Override
    public void submit(int orientation) {
        this.setRequestedOrientation(orientation);
    }

    /**
     * In app-loader mode this returns null until LoaderChecker reports ready; otherwise it loads
     * the config from the application context.
     */
    public ConfigInfo handleLoadConfigInfo() {
        if (MDConstants.ISAPPLOADER) {
            boolean status = LoaderChecker.isReady();
            if (!status) {
                return null;
            }
        }
        return MDConfigLoad.loadConfigInfo(this.getApplicationContext());
    }

    /**
     * Loads the config for a given resource number without the loader readiness check used by the
     * no-argument version.
     */
    public ConfigInfo handleLoadConfigInfo(String resourceNum) {
        return MDConfigLoad.loadConfigInfo(this.getApplicationContext(), resourceNum);
    }

    /**
     * After the base splash handling, the saved extra data is passed to the root window's main web
     * view as "nofifycationClicked". Nothing happens if there is no data or the root window is not
     * open yet.
     */
    @Override
    protected void handleSplashFinish() {
        super.handleSplashFinish();
        if (!TextUtils.isEmpty(jpushData)) {
            MDWindow window = getMdFragmentManager().findWindowFragment("root");
            if (window != null) {
                ScriptUtil.setInfoCall(window.getMainWebview(), "nofifycationClicked", new String[]{jpushData});
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Must match the id given to viewContainer in onCreate.
     */
    @Override
    public int setContainerViewId() {
        return 65537;
    }

    /**
     * Maps five orientation names to ActivityInfo constants and records the choice under
     * "appOrientation" and "root" in the shared orientationMap. Any other string changes nothing.
     */
    public void setSreenOrientation(String sreenOrientation) {
        if ("unknown".equals(sreenOrientation)) {
            MDMainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            MDConstants.orientationMap.put("appOrientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);//兼容之前代码记录
            MDConstants.orientationMap.put("root", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);//记录root窗体
        } else if ("portrait".equals(sreenOrientation)) {
            MDMainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            MDConstants.orientationMap.put("appOrientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            MDConstants.orientationMap.put("root", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if ("portraitUpsideDown".equals(sreenOrientation)) {
            MDMainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            MDConstants.orientationMap.put("appOrientation", ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            MDConstants.orientationMap.put("root", ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        } else if ("landscapeLeft".equals(sreenOrientation)) {
            MDMainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            MDConstants.orientationMap.put("appOrientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            MDConstants.orientationMap.put("root", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if ("landscapeRight".equals(sreenOrientation)) {
            MDMainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            MDConstants.orientationMap.put("appOrientation", ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            MDConstants.orientationMap.put("root", ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        }
    }

    /**
     * loadIndex 加载首页
     */
    public void loadIndex(ConfigInfo configInfo) {
        // The update check runs before the null checks, so it happens even when the config failed
        // to load.
        if (shouldPerformUpdateCheck()) {
            checkVersion(configInfo);//检测更新
        }
        // A missing config or an empty defaultSrc stops here, leaving the container without a root
        // window.
        if (configInfo == null) {
            Logger.log("", 0, "同步html文件出错", 0);
            return;
        }
        if (TextUtils.isEmpty(configInfo.defaultSrc)) {
            Logger.log("", 0, "读取config.json配置文件出错", 0);
            return;
        }
        // Logger debug output is on only when the config's debugMode and the app's debug flag are
        // both true; with no appSetting the flag keeps its current value.
        if (configInfo.appSetting != null) {
            boolean isdebug = configInfo.appSetting.debugMode;
            if (isdebug && MDApplication.getInstance().isShowDebug()) {
                Logger.debugEnabled = true;
            } else {
                Logger.debugEnabled = false;
            }
        }
        if (configInfo.appSetting != null) {
            String orientation = configInfo.appSetting.appOrientation;
            if (!TextUtils.isEmpty(orientation)) {
                setSreenOrientation(orientation);
            }
        }
        if (configInfo.appSetting != null && !MDTextUtil.isEmpty(configInfo.appSetting.frameBackground)) {
            // Stored in a static field, so later frames across the app read this color.
            MDConstants.FRAME_BACKGROUNDCOLOR = configInfo.appSetting.frameBackground;
        }
        //设置StatusBar和 NavigationBar风格
        setImmersionBar(this);

        // The full-screen flag is only ever added here, never cleared.
        if (configInfo.appSetting != null && configInfo.appSetting.fullScreen) {
            //设置全屏
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // A new detector is created on every loadIndex call and not kept in a field.
        shake();

        // Opening the root window is the final step, after all window and orientation settings are
        // applied.
        openRootWindow(configInfo);

    }

    @Override
    public void onResume() {
        super.onResume();
        //延迟样式设置，保护最后顶层的样式
        new Handler().postDelayed(new Runnable() {
            public void run() {
                setImmersionBar(MDMainActivity.this);
            }
        }, 100L);
    }

    /**
     * 设置StatusBar和 NavigationBar风格
     */
    public void setImmersionBar(Activity activity) {
        // Loads the config on each call; a missing config or appSetting leaves the bars unchanged.
        ConfigInfo configInfo = MDConfigLoad.loadConfigInfo(activity);
        if (configInfo == null || configInfo.appSetting == null) {
            return;
        }
        ImmersionUtils.ins().setImmersion(activity,
                configInfo.appSetting.statusBarAppearance,
                configInfo.appSetting.statusBarColor,
                configInfo.appSetting.navigationBarTransparent,
                configInfo.appSetting.navigationBarAppearance,
                configInfo.appSetting.navigationBarAlpha);
    }

    /**
     * 摇一摇
     */
    public void shake() {
        // Each shake dispatches a "shake" event with "root" as its data.
        ShakeDetector mShakeDetector = new ShakeDetector(this);
        mShakeDetector.setOnShakeListener(new ShakeDetector.ShakeListener() {
            @Override
            public void onShake() {
                getMdFragmentManager().dispatchEvent("shake", "root");
            }
        });
    }

    /**
     * In debug with debugCheckUpdate false, no check runs. Otherwise it reads android.channel, url
     * and update from the micro-app config; the getters throw at the first missing key, and values
     * read before that stay set. Example: with no "url", the channel is set but update stays false
     * and urlContext stays empty.
     */
    private void checkVersion(ConfigInfo configInfo) {

        boolean isDebug = MDApplication.getInstance().isShowDebug();
        if (isDebug && configInfo != null && configInfo.appSetting != null && !configInfo.appSetting.debugCheckUpdate) {
            return;
        }
        String urlContext = "";
        JSONObject androidJson;
        boolean update = false;
        Map<String, String> mdMap = new HashMap<>();
        String configString = MDModlueUtil.getMicAppConfigInfo(this);
        if (!MDTextUtil.isEmpty(configString)) {
            try {
                JSONObject configObj = new JSONObject(configString);

                androidJson = configObj.getJSONObject("android");
                android_channel = androidJson.getString("channel");

                urlContext = configObj.getString("url");

                // 读取数据值
                update = configObj.getBoolean("update");

                // The map gets its version and channel only when every read above succeeded;
                // otherwise it is passed on empty.
                mdMap.put("version", MDResourcesUtil.getPackageVersion());
                mdMap.put("channel", android_channel);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Always called, even when the config string was empty or failed to parse.
        runMdlifeUpdate(configInfo, update, urlContext, mdMap);
    }

    /**
     * An empty base URL skips the check; otherwise it posts the map to the base URL plus
     * "/client/app/verify".
     */
    public void runMicroAppUpdate(String urlContext, Map<String, String> microMap, UpdateCallback iUpdateAppCallback) {
        if (!MDTextUtil.isEmpty(urlContext)) {
            MicroAppUpdater microAppUpdater = new MicroAppUpdater(this);
            microAppUpdater.setUrl(urlContext + "/client/app/verify");
            microAppUpdater.setParams(microMap);
            microAppUpdater.checkUpdate(iUpdateAppCallback);
        }
    }

    /**
     * Only one path runs, in this order: the explicit update flag, then app-loader mode, then the
     * release path. In the last one, the local appId holds appInfo.appuid and the local appuid
     * holds appInfo.useruid, and both must be non-empty.
     */
    private void runMdlifeUpdate(ConfigInfo configInfo, boolean update, String urlContext, Map<String, String> microMap) {
        if (update) {
            runMicroAppUpdate(urlContext, microMap, iUpdateAppCallback);
        } else if (MDConstants.ISAPPLOADER) {
            AppLoader mAppLoader = new AppLoader(this);
            String url = mAppLoader.getUpdateUrl();
            mAppLoader.setUrl(url);
            mAppLoader.checkUpdate();
        } else if (MDConstants.PATH_REALSE && configInfo != null && configInfo.appInfo != null) {
            String appId = configInfo.appInfo.appuid;
            String appuid = configInfo.appInfo.useruid;
            if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(appuid)) {
                MicroAppUpdater appUpdater = new MicroAppUpdater(this);
                String microAppId = appUpdater.buildUpdateUrl(appId, configInfo.appInfo.version);
                appUpdater.setUrl(microAppId);
                appUpdater.checkUpdate(iUpdateAppCallback);
            }
        }
    }

    /**
     * Asks for a splash that fits the screen, only when splashMDControl is set and appInfo exists.
     * Width and height stay 0 when no orientation is configured.
     */
    public void checkSplash() {
        ConfigInfo configInfo = MDConfigLoad.loadConfigInfo(getApplicationContext());
        if (configInfo != null && configInfo.appSetting != null) {
            String uri = configInfo.appSetting.splashServer;
            boolean isMDControl = configInfo.appSetting.splashMDControl;
            String orientation = configInfo.appSetting.appOrientation;

            int w = 0;
            int h = 0;
            int d = 2; //竖屏
            if (!TextUtils.isEmpty(orientation)) {

                w = DensityUtil.getScreenWidth(this);
                h = DensityUtil.getScreenHeight(this);
                // Landscape swaps the measured sizes and sets direction 1. Example: if DensityUtil
                // returns 1080 by 2340, "landscapeLeft" sends width 2340, height 1080 and
                // direction 1.
                if ("landscapeLeft".equals(orientation)) {
                    //横屏
                    d = 1;
                    int t = w;
                    w = h;
                    h = t;
                } else if ("landscapeRight".equals(orientation)) {
                    //横屏
                    d = 1;
                    int t = w;
                    w = h;
                    h = t;
                }

            }
            Map<String, String> map = new HashMap<>();
            if (isMDControl && configInfo.appInfo != null) {
                map.put("width", "" + w);
                map.put("height", "" + h);
                map.put("direction", d + "");
                map.put("app_id", configInfo.appInfo.appuid);
                AppLoader appLoader = new AppLoader(this);
                appLoader.loadSplash(uri, map, this);
            }
        }

    }

    /**
     * Same check with a null platform.
     */
    public void checkWidgetUpdate() {
        checkWidgetUpdate(null);
    }

    /**
     * Runs only when the micro-app JSON exists. It sets the public key before openMainFE, whose
     * callback then either downloads silently or asks the user.
     */
    public void checkWidgetUpdate(String platform) {
        JsonObject microAppJSON = MDModlueUtil.getMicroAppJSON(this);
        if (microAppJSON != null) {
            MicroApplication microApp = MicroApplication.getInstance(this.getApplication());
            microApp.setPublicKey(MDModlueUtil.getMicroAppPublicKey(this));
            MicroApplication.OpenFECallback callback = new MicroApplication.OpenFECallback() {
                @Override
                public void onCheckRes(final MicResource resource) {

                    // Resources with load type 2 are ignored.
                    if (resource.getLoadType() == 2) {
                        return;
                    }
                    int updateType = resource.getUpdateMode();
                    // Update mode 3 downloads the main package silently; every other mode shows an
                    // UpdateDialog carrying the resource.
                    if (updateType == 3) {//静默升级
                        //开始下载更新
                        MicroApplication.DownloadCallback downloadCallback = new MicroApplication.DownloadCallback() {
                            @Override
                            public void onUpdateRes(int errcode, String errmsg,
                                                    int update_flag, String path,
                                                    String serverVersion) {
                                if (errcode == 0) {
                                    //更新成功后更新本项目资源文件夹下的config.json文件
                                    String writeConfigPath = path + File.separator + "widget" + File.separator + "config.json";
                                    File configFile = new File(writeConfigPath);
                                    if (configFile.exists()) {
                                        PackageManager packageManager = MDMainActivity.this.getPackageManager();
                                        try {
                                            PackageInfo info = packageManager.getPackageInfo(MDMainActivity.this.getPackageName(), 0);
                                            //程序版本号
                                            int versionCode = info.versionCode;
                                            //程序版本名
                                            String versionName = info.versionName;
                                            //读取更新url下的config文件
                                            String configJson = MDFileUtil.readJsonFile(configFile);
                                            JsonObject jsonObject = new JsonParser().parse(configJson).getAsJsonObject();
                                            //修改config文件中的版本后，重新写入到文件中
                                            if (jsonObject.has("appInfo")) {
                                                JsonObject appInfo = jsonObject.get("appInfo").getAsJsonObject();
                                                appInfo.addProperty("version", versionName);
                                                jsonObject.add("appInfo", appInfo);
                                                MDFileUtil.writeJsonToFile(configFile.getAbsolutePath(), jsonObject.toString());
                                            }
                                        } catch (PackageManager.NameNotFoundException e) {
                                            // A missing package or a file error is only printed,
                                            // and the success log below still runs.
                                            e.printStackTrace();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    Logger.log("", 0, "主微应用更新结束：更新成功！", 0);
                                } else {
                                    Logger.log("", 0, "主微应用更新失败：errcode:" + errcode, 0);
                                }
                            }

                            @Override
                            public void onUpdating(int status, Object progress, int downloadSize) {

                            }
                        };
                        MicroApplication.getInstance(MDMainActivity.this.getApplication())
                                .startDownloadMainPackage(resource, downloadCallback);

                    } else { //弹窗选择升级
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("micResource", resource);
                        UpdateDialog updateDialog = UpdateDialog.newInstance(bundle);
                        // The dialog gets the resource through a Bundle, as a Serializable, under
                        // "micResource".
                        updateDialog.show(MDMainActivity.this.getSupportFragmentManager(), "widgetDialog");
                    }
                }

                @Override
                public void onResourceRes(CheckResourceResult checkResourceResult) {
                }

                @Override
                public void onUpdateRes(int result, String msg, int type, String message, String version) {
                }
            };
            // Gson's get returns null for a missing key, so a config without "url" or
            // "android.channel" throws on getAsString below.
            JsonObject androidObj = microAppJSON.getAsJsonObject("android");
            String versionName = null;
            PackageManager packageManager = this.getPackageManager();
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
                // versionName stays null if the package lookup fails, and is passed on as null.
                versionName = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            String url = microAppJSON.get("url").getAsString() + "/client/widget/verify";
            String channel = androidObj.get("channel").getAsString();
            microApp.openMainFE(null, null, platform, url, channel, versionName, callback);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results go to PermissionUtils after the base class has handled them.
        PermissionUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onDestroy() {
        // Every local receiver stored in broadcastReceiverMap is unregistered, then the system
        // network receiver if one was registered.
        super.onDestroy();
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        Set<Map.Entry<String, ReceiverEntry>> set = broadcastReceiverMap.entrySet();
        for (Map.Entry<String, ReceiverEntry> entry : set) {
            //注销广播
            localBroadcastManager.unregisterReceiver(entry.getValue().getReceiver());
        }

        if (networkChangeReceiver != null) {
            unregisterReceiver(networkChangeReceiver);
        }
    }

    /**
     * The null check makes repeated calls register only one receiver.
     */
    public void initNetworkListener() {
        if (networkChangeReceiver == null) {
            networkChangeReceiver = new NetworkChangeReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            registerReceiver(networkChangeReceiver, intentFilter);
        }
    }

    /**
     * On every connectivity broadcast, builds a script that sets window.md.connectionType to the
     * current type and hands it to MDBrowserCache for the cached web views.
     */
    class NetworkChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String networkType = "window.md.connectionType='" + MDNativeUtils.getConnectionType(context) + "';";
            MDBrowserCache.updateWebviewJs(networkType);
        }
    }

    /**
     * Keyboard height in pixels: taken from preferences, or measured once by the layout listener;
     * 0 means unknown.
     */
    private int keyboardHeight = 0;
    /**
     * Visibility seen on the previous layout pass, so a height is saved only on a
     * hidden-to-visible change.
     */
    private boolean isVisiableForLast = false;
    /**
     * Kept in a field so the listener can remove itself after saving a height.
     */
    private ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = null;

    private void addOnSoftKeyBoardVisibleListener() {
        keyboardHeight = getKeyBoardHeight();
        if (keyboardHeight > 0) {
            //已经识别出键盘高度 直接使用
            return;
        }
        // The listener compares the decor view's visible frame with its full height on every
        // layout pass.
        final View decorView = getWindow().getDecorView();
        onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                //获取当前界面可视部分
                decorView.getWindowVisibleDisplayFrame(r);
                //获取屏幕的高度
                int screenHeight = decorView.getHeight();
                int visibleRectHeight = r.bottom - r.top;
                //可视部分低于屏幕高度的80%时认为键盘已弹出
                boolean isVisiable = (1.0 * visibleRectHeight / screenHeight) < 0.8;
                int keyboradHeight = 0;
                try {
                    // 获取status_bar_height资源的ID
                    Class<?> c = Class.forName("com.android.internal.R$dimen");
                    Object obj = c.newInstance();
                    Field field = c.getField("status_bar_height");
                    int x = Integer.parseInt(field.get(obj).toString());
                    keyboradHeight = getResources().getDimensionPixelSize(x);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (isVisiable && isVisiable != isVisiableForLast) {
                    // Example: 2000 - 1200 - 60 status bar = 740 px, saved as "740".
                    MDMainActivity.this.keyboardHeight = screenHeight - visibleRectHeight - keyboradHeight;
                    MDSharedPreference mdSharedPreference = new MDSharedPreference(MDApplication.getContext());
                    mdSharedPreference.saveData(MDApplication.getContext(), SHARE_PREFERENCE_SOFT_INPUT_HEIGHT, String.valueOf(MDMainActivity.this.keyboardHeight));
                    //保存后移除监听
                    decorView.getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayoutListener);
                    onGlobalLayoutListener = null;
                }
                // Updated on every pass, including passes where nothing is saved.
                isVisiableForLast = isVisiable;

            }
        };
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
    }

    /**
     * 获取软件盘的高度
     *
     * @return 软件盘的高度
     */
    private int getKeyBoardHeight() {
        // A missing or empty value returns 0; an unparsable value is logged and also returns 0.
        MDSharedPreference mdSharedPreference = new MDSharedPreference(MDApplication.getContext());
        String value = mdSharedPreference.getData(MDApplication.getContext(), SHARE_PREFERENCE_SOFT_INPUT_HEIGHT);
        int softInputHeight = 0;
        try {
            if (!TextUtils.isEmpty(value)) {
                softInputHeight = Integer.parseInt(value);
            }
        } catch (Exception e) {
            MDModlueUtil.log("转换异常：-----" + e.getLocalizedMessage());
        }
        return softInputHeight;
    }

    /**
     * Callback receiving the characters of each key event the activity dispatches.
     */
    public interface KeyEventListener {
        void onEvent(String key);
    }

    public void setKeyEventListener(KeyEventListener keyEventListener) {
        this.keyEventListener = keyEventListener;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // KeyEvent.getCharacters is non-null only for ACTION_MULTIPLE events with KEYCODE_UNKNOWN,
        // so most events pass null. The listener cannot consume the event, since normal dispatch
        // always follows.
        if (keyEventListener != null) {
            keyEventListener.onEvent(event.getCharacters());
        }
        return super.dispatchKeyEvent(event);
    }
}
