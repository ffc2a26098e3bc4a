/*
 * Loads and updates a downloadable web micro app inside a host activity, and separately checks the
 * host app for a newer release. initEngine unpacks the widget parameters from the Intent into
 * fields and builds the launch URL. addStateListener then takes one of three paths: it reports a
 * local launch at once, force-downloads a beta package, or asks the server through
 * MicroApplication.openFE and reacts to its resource, check and update callbacks by downloading,
 * switching to local mode or reporting states to the StateListener. A downloaded version is saved
 * under "oogeVersion" in WdgVersionStore, and the path helpers and getConfigInfo read it through
 * the version field. The Activity constructor, setUrl and setParams feed checkUpdate, which posts
 * on a background thread and answers on the host activity's UI thread.
 */
package com.pelronor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.FileUtils;
import com.lzy.okgo.model.Progress;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.JsonObject;
import com.pelronor.hybird.md.engine.entity.AppSetting;
import com.pelronor.hybird.md.engine.entity.ConfigInfo;
import com.pelronor.hybird.md.engine.ui.mob.MobActivity;
import com.pelronor.hybird.md.engine.ui.mob.lunch.widget.WidgetParams;
import com.pelronor.hybird.md.engine.util.MDConfigLoad;
import com.pelronor.hybird.md.engine.util.MDConstants;
import com.pelronor.hybird.md.engine.util.MDFileUtil;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.util.MDJsonUtil;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.util.NetworkUtils;
import com.pelronor.mdmodule.R;
import com.pelronor.microapplication.MicroApplication;
import com.pelronor.microapplication.entity.CheckResourceResult;
import com.pelronor.microapplication.entity.MicResource;
import com.pelronor.microapplication.test.TestClass;

import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 微应用升级
 */
public class MicroAppUpdater implements EngineModule {
    /**
     * String keys shared with callers; initEngine reads the widget parameters JSON from the Intent
     * extra named by KEY_PARAMS.
     */
    public static final String KEY_OOGE_ID = "oogeIdWhat";
    public static final String KEY_OOGE_NAME = "oogeNameWhat";
    public static final String KEY_CENTER_NAME = "centerNameWhat";
    public static final String KEY_OOGE_ICON_URL = "oogeIconUrlWhat";
    public static final String KEY_OOGE_VERSION = "oogeVersionWhat";
    public static final String KEY_OOGE_DOWNLOAD_URL = "oogeDownloadUrlWhat";
    public static final String KEY_OOGE_MD5 = "oogeMd5What";
    public static final String KEY_OOGE_WIDGET_SIZE = "oogeWidgetSizeWhat";
    public static final String KEY_SECRET_KEY = "secretKeyWhat";
    public static final String KEY_PARAMS = "paramsWhat";
    public static final String KEY_UPDATE_MSG = "updateMsg";
    public static final String KEY_IDENTIFICATION = "identification";
    public static final String KEY_TITLE_BACKGROUND = "titlebaackground";
    public static final String KEY_CENTER_TITLE_COLOR = "centertitlecolor";
    public static final String KEY_TYPE = "type";

    /**
     * Values of widgetType; MODE_LOCAL makes addStateListener report state 3 at once without
     * contacting the server.
     */
    public static final int MODE_REMOTE = 0;
    public static final int MODE_LOCAL = 1;

    /**
     * Compared against resultHolder[0], which holds the result code that onResourceRes last
     * received.
     */
    public static final int STATUS_NONE = -1;
    public static final int STATUS_OK = 0;

    /**
     * 加载类型
     */
    public int widgetType = MODE_REMOTE;

    /**
     * 业务框参数
     */
    WidgetParams widgetParams;
    /**
     * alias
     */
    String alias;
    /**
     * 应用名
     */
    String appName;
    /**
     * 微应用标题
     */
    String centerTitle;

    /**
     * 图标
     */
    String iconUrl;
    /**
     * 应用版本
     */
    String version;

    /**
     * 设置微应用中标题栏背景颜色
     */
    public String titleBackground = "#ffffff";
    /**
     * 设置微应用中标题栏字体颜色
     */
    public String titleTextColor = "#222222";

    /**
     * 资源中打开地址
     */
    String pageUrl;
    /**
     * MD5
     */
    String md5;
    /**
     * 应用大小
     */
    long widgetSize;
    /**
     * 解密KEY
     */
    String secretKey;

    /**
     * 启动参数
     */
    String params;

    /**
     * Built lazily by getConfigInfo and kept until release() sets it back to null.
     */
    private ConfigInfo config;

    Application application;

    /**
     * Context
     */
    Context context;

    /**
     * 微应用启动地址
     */
    String targetUrl;

    /**
     * Taken from the widget parameters; if empty, showUpdateConfirm fills it with a size-based
     * message and later calls reuse that text.
     */
    String updateMessage;
    /**
     * url参数
     */
    String urlParams;

    /**
     * 应用识别码，跟alias二选一，识别码优先生效
     */
    String identifier;
    /**
     * ticket
     */
    String ticket;
    /**
     * isBeta
     */
    boolean beta;
    /**
     * 应用版本号
     */
    String versionNum;
    /**
     * 资源包地址
     */
    String packageUrl;
    /**
     * 本地地址
     */
    String localPath;

    //微应用启动加载器
    LoadingFragment progressFragment;

    TitleWidgetFragment dialogHelper;

    /**
     * The one dialog most show methods track. Each show first dismisses this one if it is still
     * showing, so only one of these dialogs is up at a time.
     */
    private Dialog dialog;

    /**
     * Created by showProgressDialog; the downloadWithProgress callback writes percentages to it
     * and dismisses it.
     */
    private ProgressDialog progressDialog;

    /**
     * Last resource handed to onCheckRes; destroy() pauses the download of its URL.
     */
    MicResource resource;

    /**
     * Listener saved by addStateListener; downloadSilently reports to it, and resumeEngine passes
     * it back to addStateListener.
     */
    StateListener callback;

    /**
     * One-element array so the anonymous callbacks in addStateListener can write it. It starts at
     * 0 (STATUS_OK) by Java default until onResourceRes stores a server result.
     */
    final int[] resultHolder = new int[1];

    /**
     * Builds the config once and caches it. In remote mode it parses widget/config.json under the
     * version directory if that file exists, otherwise it starts an empty config. Either way, a
     * non-empty localPath replaces defaultSrc at the end.
     */
    @Override
    public ConfigInfo getConfigInfo() {
        if (null == config) {
            if (widgetType == MODE_REMOTE) {
                File file = new File(getConfigPath());
                if (file.exists()) {
                    try {
                        String fileText = MDConfigLoad.decodeInputStream(new FileInputStream(file));
                        config = MDGsonUtil.getInstance().fromJson(fileText, ConfigInfo.class);
                        // The parsed defaultSrc is a base that the route and query string from
                        // initEngine are appended to, e.g. base "index.html" plus "#/home?a=1".
                        config.defaultSrc += targetUrl;
                    } catch (Exception e) {
                        // Any read or parse failure yields null instead of a config, so callers
                        // must handle a null return.
                        return null;
                    }
                } else {
                    // With no config file on disk, the launch target alone becomes the start page.
                    config = new ConfigInfo();
                    config.defaultSrc = targetUrl;
                }
            } else if (widgetType == MODE_LOCAL) {
                config = new ConfigInfo();
                config.defaultSrc = targetUrl;
            }
            // Guarantees callers a non-null appSetting even when the parsed JSON had none.
            if (null == config.appSetting) {
                config.appSetting = new AppSetting();
            }
            config.appParam = params;
            if (!TextUtils.isEmpty(localPath)) {
                config.defaultSrc = localPath;
            }
        }
        return config;
    }

    /**
     * Left empty; the mode comes only from widgetParams.type in initEngine.
     */
    @Override
    public void setModelType(int type) {

    }

    public String getIdentifier() {
        return identifier;
    }

    /**
     * Turns "a=1&b=2" into a JSON object {a:"1", b:"2"}. An empty or null input returns null
     * rather than an empty object.
     */
    private JsonObject parseQueryParams(String queryParams) {
        JsonObject json = new JsonObject();
        if (TextUtils.isEmpty(queryParams)) {
            return null;
        }

        //以分隔符&将字符串分割为字符串数组
        String[] sourceStrArray = queryParams.split("&");
        for (String sourceStr : sourceStrArray) {
            String[] mapKeyValue = sourceStr.split("=");
            // Pairs that do not split into exactly two parts are dropped: "b" gives one part and
            // "c=2=3" gives three, so neither is added.
            if (mapKeyValue.length == 2) {
                json.addProperty(mapKeyValue[0], mapKeyValue[1]);
            }
        }
        return json;
    }

    /**
     * Copies the widget parameters from the Intent into fields and derives urlParams and targetUrl
     * from them. With no extra, a default WidgetParams is used. This must run before the other
     * methods, which read these fields and the stored context.
     */
    @Override
    public void initEngine(Application application, Context context, Intent intent) throws Exception {
        String wtparams = intent.getStringExtra(KEY_PARAMS);
        if (wtparams == null) {
            widgetParams = new WidgetParams();
        } else {
            widgetParams = MDJsonUtil.fromJson(wtparams, WidgetParams.class);
        }
        widgetType = widgetParams.type;
        params = widgetParams.params;
        identifier = widgetParams.identifier;
        alias = widgetParams.alias;
        appName = widgetParams.name;
        centerTitle = widgetParams.centerName;
        iconUrl = widgetParams.iconUrl;
        // The last stored version picks the on-disk directory; it is replaced by the fixed version
        // in the parameters when updating is skipped.
        version = WdgVersionStore.getInstance(context).getString(context, "oogeVersion");

        //跳过更新时使用固定版本号
        if (widgetParams.jumpUpdate) {
            version = widgetParams.version;
        }
        urlParams = widgetParams.urlParams;
        ticket = widgetParams.ticket;
        versionNum = widgetParams.versionNum;
        beta = widgetParams.beta;
        packageUrl = widgetParams.url;
        localPath = widgetParams.path;

        // Builds the hash route and query, e.g. router "home" with params {"a":1,"b":"x"} gives
        // "#/home?a=1&b=x". Keys follow the key set's iteration order.
        StringBuffer paramBuilder = new StringBuffer();
        if (widgetParams != null && !MDTextUtil.isEmpty(widgetParams.router)) {
            paramBuilder.append("#/");
            paramBuilder.append(widgetParams.router);
        }
        //解析params参数
        if (!MDTextUtil.isEmpty(params)) {
            JSONObject paramsJson = JSONObject.parseObject(params);
            if (paramsJson != null) {
                Set<String> keys = paramsJson.keySet();
                for (String key : keys) {
                    String value = paramsJson.get(key).toString();
                    // The first key gets "?" and each later key gets "&", decided by whether a "?"
                    // is already in the builder.
                    if (paramBuilder.toString().contains("?")) {
                        paramBuilder.append("&");
                        paramBuilder.append(key);
                        paramBuilder.append("=");
                        paramBuilder.append(value);
                    } else {
                        paramBuilder.append("?");
                        paramBuilder.append(key);
                        paramBuilder.append("=");
                        paramBuilder.append(value);
                    }
                }
            }
        }
        // An explicit urlParams from the caller wins; the built route and query are used only when
        // none was given.
        if (MDTextUtil.isEmpty(urlParams)) {
            urlParams = paramBuilder.toString();
        }

        // Remote mode keeps only the route and query as targetUrl, which getConfigInfo appends to
        // the config's base page. Local mode prefixes them with the package URL.
        if (widgetType == MODE_REMOTE) {
            pageUrl = widgetParams.url;
            targetUrl = urlParams;
        } else if (widgetType == MODE_LOCAL) {
            // With an empty URL in local mode, targetUrl stays unset.
            if (!MDTextUtil.isEmpty(widgetParams.url)) {
                targetUrl = widgetParams.url + urlParams;
            }
        }

        md5 = widgetParams.md5;
        widgetSize = widgetParams.widgetSize;
        secretKey = widgetParams.secretKey;
        titleBackground = widgetParams.titleBackGround;
        titleTextColor = widgetParams.titleNameColor;
        updateMessage = widgetParams.updateMsg;

        // The context is stored only here, after the version was read using the parameter; every
        // later path and dialog method needs this field.
        this.application = application;
        this.context = context;
    }

    @Override
    public void setHomePage(String url) {

    }

    /**
     * Always reports false, and so do isInitialized and isReady.
     */
    @Override
    public boolean isAlive() {
        return false;
    }

    @Override
    public boolean isInitialized() {
        return false;
    }

    @Override
    public boolean isReady() {
        return false;
    }

    /**
     * Entry point of the update flow, which reports progress through the listener's
     * onStateChanged, onCancel and onFinish. Local mode ends at once with state 3. Beta remote
     * mode wipes the app's resource directory and downloads packageUrl directly. Otherwise the
     * server's applet verify endpoint decides through the callbacks below.
     */
    @Override
    public void addStateListener(final StateListener listener, boolean enableBroadcast) {
        if (widgetType == MODE_LOCAL) {
            listener.onStateChanged(3, false);
            return;
        }
        // The beta path builds the resource by hand with updateMode 1 and loadType 2, so no server
        // check runs.
        if (widgetType == MODE_REMOTE && beta) {
            this.callback = listener;
            MicResource resource = new MicResource();
            resource.setDownloadUrl(packageUrl);
            resource.setUpdateMode(1);
            resource.setVersion("1.0.0_beta");
            resource.setLoadType(2);
            String appId = getAppletId();
            resource.setAppletId(appId);

            // The old resources are removed before the fresh beta download starts.
            MicroApplication.getInstance(application).deleteResourceDir(appId);
            listener.onCancel();
            downloadResource(resource,listener);
            return;
        }
        this.callback = listener;

        // The verify URL is the configured "url" plus "/client/applet/verify"; "channel" is read
        // from the "android" object of the same config.
        JSONObject micInfo = JSONObject.parseObject(MDModlueUtil.getMicAppConfigInfo(MDConstants.mActivity));
        JSONObject android = micInfo.getJSONObject("android");
        String channel = android.getString("channel");
        String baseUrl = micInfo.getString("url");
        String url = baseUrl + "/client/applet/verify";
        MicroApplication.OpenFECallback callback = new MicroApplication.OpenFECallback() {
            @Override
            public void onResourceRes(CheckResourceResult resResult) {
                int result = resResult.getResult();
                // onUpdateRes and onCheckRes branch on this stored value, so what they do depends
                // on whether this callback has already run.
                resultHolder[0] = result;
                if (result == 0) {
                    version = resResult.getResourceNum();
                    // On result 0 the server's resource number becomes the current version and is
                    // persisted, which moves getVersionDir to that folder.
                    WdgVersionStore.getInstance(context).putString(context, "oogeVersion", version);
                }
            }

            @Override
            public void onUpdateRes(int result, String msg, int type, String message, String version) {
                // With a server result of 0, an update of type 1 ends in a success or failure
                // dialog; in the failure case the dialog's button closes the app. An update of
                // type 0 finishes the loading screen if it is shown, or else reports state 0.
                if (resultHolder[0] == 0 && type == 1) {
                    if (result == 0) {
                        showUpdateSuccess();
                    } else {
                        showUpdateFailed(1);
                    }
                } else if (resultHolder[0] == 0 && type == 0) {
                    // progressShowing is true only between attachToContainer and attachToActivity.
                    if (progressShowing) {
                        listener.onFinish();
                    } else if (listener != null) {
                        listener.onStateChanged(0, false);
                    }
                } else if (resultHolder[0] == STATUS_NONE) {
                    // On success a non-empty version from the update replaces the field before it
                    // is persisted, then state 0 is reported with true. On failure the listener is
                    // cancelled and finished.
                    if (result == 0 && listener != null) {
                        if (!TextUtils.isEmpty(version)) {
                            MicroAppUpdater.this.version = version;
                        }
                        WdgVersionStore.getInstance(context).putString(context, "oogeVersion", MicroAppUpdater.this.version);
                        listener.onStateChanged(0, true);
                    } else {
                        if (listener != null) {
                            listener.onCancel();
                            listener.onFinish();
                        }
                    }
                }
            }

            @Override
            public void onCheckRes(MicResource resource1) {
                // Kept so destroy() can pause this resource's download.
                MicroAppUpdater.this.resource = resource1;
                // Load type 2 switches this updater to local mode and points targetUrl at the
                // resource's download URL plus the query.
                if (resource1.getLoadType() == 2) {
                    targetUrl = resource1.getDownloadUrl() + urlParams;
                    widgetType = MODE_LOCAL;
                    listener.onStateChanged(3, false);
                } else {
                    // With a server result of 0, updateMode 1 downloads in the foreground and
                    // updateMode 2 downloads silently. Any other result always takes the
                    // foreground download.
                    if (resultHolder[0] == 0) {
                        if (resource1.getUpdateMode() == 1) {
                            listener.onCancel();
                            downloadResource(resource1, listener);
                        } else if (resource1.getUpdateMode() == 2) {
                            downloadSilently(resource1);
                        }
                    } else {
                        listener.onCancel();
                        downloadResource(resource1, listener);
                    }
                }
            }
        };
        // The host app's versionName is sent with the check; if the package lookup fails it is
        // sent as null.
        String appVersion = null;
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            appVersion = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        MicroApplication.getInstance(application).openFE(identifier, alias, ticket, url, channel, appVersion, callback);
    }

    /**
     * The identifier wins over the alias when both are set; this id names the app's directories.
     */
    private String getAppletId() {
        String appId;
        if (!TextUtils.isEmpty(identifier)) {
            appId = identifier;
        } else {
            appId = alias;
        }
        return appId;
    }


    /**
     * 下载资源包
     */
    private void downloadResource(final MicResource resource, final StateListener listener) {
        // Downloads a package while the loading fragment shows progress. Wi-Fi starts at once,
        // cellular or unknown networks ask first, and no network finishes the listener. Any other
        // network type does nothing here.
        if (resource == null) {
            listener.onFinish();
            return;
        }

        MicroApplication.DownloadCallback downloadCallback = new MicroApplication.DownloadCallback() {
            @Override
            public void onUpdateRes(int result, String msg, int type, String message, String version) {
                if (result == 0) {
                    //成功
                    MicroAppUpdater.this.version = version;
                    WdgVersionStore.getInstance(context).putString(context, "oogeVersion", MicroAppUpdater.this.version);
                    // A result of STATUS_NONE reports state 0 with true. Otherwise, when the
                    // context is a MobActivity, beta removes the loading fragment and other builds
                    // ask for a restart on the UI thread.
                    if (resultHolder[0] == STATUS_NONE) {
                        listener.onStateChanged(0, true);
                    } else {
                        if (context instanceof MobActivity) {
                            if (beta) {
                                listener.onStateChanged(0, false);
                                attachToActivity((FragmentActivity) context);
                                return;
                            }
                            ((MobActivity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showRestartDialog(listener);
                                }
                            });
                        }
                    }
                } else {
                    listener.onFinish();
                }
            }


            @Override
            public void onUpdating(int status, Object progress, int downloadSize) {
                // Only status LOADING with a Progress payload moves the loading fragment. Other
                // statuses are ignored.
                if (status == Progress.LOADING) {
                    // Passes the current and total sizes to the loading fragment, if one is
                    // attached.
                    if (progress instanceof Progress) {
                        if (progressFragment != null) {
                            progressFragment.updateProgress(((Progress) progress).currentSize, ((Progress) progress).totalSize);
                        }
                    }
                }
            }


        };
        NetworkUtils.NetworkType networkType = NetworkUtils.getNetworkType();
        if (networkType == NetworkUtils.NetworkType.NETWORK_WIFI) {
            MicroApplication.getInstance(application).startDownloadPackage(resource, downloadCallback);
        } else if (networkType == NetworkUtils.NetworkType.NETWORK_2G
                || networkType == NetworkUtils.NetworkType.NETWORK_3G
                || networkType == NetworkUtils.NetworkType.NETWORK_4G
                || networkType == NetworkUtils.NetworkType.NETWORK_UNKNOWN) {
            // The confirm dialog starts the download only when the user agrees.
            showCellularConfirm(resource, downloadCallback);
        } else if (networkType == NetworkUtils.NetworkType.NETWORK_NO) {
            listener.onFinish();
        }
    }


    /**
     * Variant that drives progressDialog instead of the loading fragment and reports the outcome
     * through the success or failure dialogs. Unlike downloadResource, Wi-Fi also asks first, an
     * unknown network gets no dialog, and no network shows an error.
     */
    private void downloadWithProgress(final MicResource resource) {
        if (resource == null) {
            return;
        }
        MicroApplication.DownloadCallback downloadCallback = new MicroApplication.DownloadCallback() {
            @Override
            public void onUpdateRes(int result, String msg, final int type, String message, String version) {
                // The progress dialog is closed before the result dialog is posted to the UI
                // thread.
                progressDialog.dismiss();
                if (result == 0) {
                    //成功
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showUpdateSuccess();
                        }
                    });
                } else {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showUpdateFailed(type);
                        }
                    });
                }
            }

            @Override
            public void onUpdating(int status, Object progress, int downloadSize) {
                if (status == Progress.LOADING) {
                    if (progress instanceof Progress) {
                        // The percentage is current over total in float, times 100, truncated: 250
                        // of 1000 gives 25.
                        int percent = (int) (((float) ((Progress) progress).currentSize / ((Progress) progress).totalSize) * 100);
                        progressDialog.setProgress(percent);
                    }

                }
            }


        };
        NetworkUtils.NetworkType networkType = NetworkUtils.getNetworkType();
        if (networkType == NetworkUtils.NetworkType.NETWORK_WIFI) {
            showUpdateConfirm(resource, downloadCallback);
        } else if (networkType == NetworkUtils.NetworkType.NETWORK_2G
                || networkType == NetworkUtils.NetworkType.NETWORK_3G
                || networkType == NetworkUtils.NetworkType.NETWORK_4G) {
            showCellularConfirm(resource, downloadCallback);
        } else if (networkType == NetworkUtils.NetworkType.NETWORK_NO) {
            showNetworkError("应用更新");
        }
    }

    /**
     * 静默升级
     */
    public void downloadSilently(final MicResource resource) {
        // State 0 is reported before any download starts, whatever the network type or download
        // outcome.
        NetworkUtils.NetworkType networkType = NetworkUtils.getNetworkType();
        if (null != callback) {
            callback.onStateChanged(0, false);
        }
        if (networkType == NetworkUtils.NetworkType.NETWORK_WIFI) {
            // Both silent callbacks ignore the result and progress; only the saved package
            // matters. With no network nothing is downloaded.
            MicroApplication.getInstance(application).startDownloadPackage(resource, new MicroApplication.DownloadCallback() {
                @Override
                public void onUpdateRes(int result, String msg, int type, String message, String version) {
                }

                @Override
                public void onUpdating(int status, Object progress, int downloadSize) {
                }
            });
        } else if (networkType == NetworkUtils.NetworkType.NETWORK_2G
                || networkType == NetworkUtils.NetworkType.NETWORK_3G
                || networkType == NetworkUtils.NetworkType.NETWORK_4G) {
            showCellularConfirm(resource, new MicroApplication.DownloadCallback() {
                @Override
                public void onUpdateRes(int result, String msg, int type, String message, String version) {

                }

                @Override
                public void onUpdating(int status, Object progress, int downloadSize) {

                }
            });
        }
    }


    /**
     * 转换文件大小
     */

    public static String formatSize(long fileSize) {
        // Picks the largest unit below which the size falls and formats it with "#.00": 1536 gives
        // 1.5 KB shown as "1.50KB", 500 gives "500.00B", and 0 is special-cased to "0B".
        DecimalFormat df;
        df = new DecimalFormat("#.00");
        String fileSizeString;
        if (fileSize == 0) {
            fileSizeString = "0B";
        } else if (fileSize < 1024) {
            fileSizeString = df.format((double) fileSize) + "B";
        } else if (fileSize < 1048576) {
            fileSizeString = df.format((double) fileSize / 1024) + "KB";
        } else if (fileSize < 1073741824) {
            fileSizeString = df.format((double) fileSize / 1048576) + "MB";
        } else {
            fileSizeString = df.format((double) fileSize / 1073741824) + "GB";
        }
        return fileSizeString;
    }

    /**
     * The engine name is the version directory path, e.g. ending in "/swgt/demo/3" for app id
     * "demo" and version "3".
     */
    @Override
    public String getEngineName() {
        return getVersionDir();
    }

    /**
     * Dropping the cached config makes the next getConfigInfo rebuild it from disk.
     */
    @Override
    public void release() {
        config = null;
    }

    /**
     * Adds the loading fragment, showing the app name and icon URL, into the container.
     * commitAllowingStateLoss lets the add run even after the activity saved its state.
     */
    @Override
    public void attachToContainer(FragmentActivity activity, ViewGroup container) {
        progressFragment = LoadingFragment.newInstance();
        progressFragment.setSubContent(appName);
        progressFragment.setHint(iconUrl);
        activity.getSupportFragmentManager().beginTransaction().add(container.getId(), progressFragment).commitAllowingStateLoss();
        progressShowing = true;
    }

    /**
     * Set only by attachToContainer and cleared by attachToActivity; onUpdateRes uses it to choose
     * between onFinish and state 0.
     */
    private boolean progressShowing = false;

    /**
     * Removes the loading fragment if one was created.
     */
    @Override
    public void attachToActivity(FragmentActivity activity) {
        if (progressFragment != null) {
            progressFragment.getFragmentManager().beginTransaction().remove(progressFragment).commitAllowingStateLoss();
            progressShowing = false;
        }
    }

    /**
     * Shows the network error dialog, then makes the loading fragment rerun the whole update check
     * with the saved listener when it resumes. Requires attachToContainer to have created the
     * fragment.
     */
    @Override
    public void resumeEngine() {
        //提示网络异常
        showNetworkError("应用更新");
        // Passing the stored callback back to addStateListener repeats the same path that was
        // taken before.
        progressFragment.setResumeListener(new LoadingFragment.ResumeListener() {
            @Override
            public void onResume() {
                addStateListener(callback, false);
            }
        });
    }

    /**
     * Tells the user the package is damaged. Either button closes the activity and deletes the
     * app's folder for the current version.
     */
    @Override
    public void attachActivity(Activity activity) {
        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        b.setMessage("程序包已损坏，请与管理员联系！");
        b.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                activity.finish();
                String appId = getAppletId();
                // The version names the installed folder. An empty version is treated as 1.
                TestClass.getInstance(application).deleteDir(appId, MDTextUtil.isEmpty(version) ? "1" : version);
            }
        });
        b.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                activity.finish();
                String appId = getAppletId();
                TestClass.getInstance(application).deleteDir(appId, MDTextUtil.isEmpty(version) ? "1" : version);
            }
        });
        // Replaces any tracked dialog still showing before this one is shown.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = b.create();
        dialog.show();
    }

    /**
     * Pauses only the download of the last checked resource; with no check result it does nothing.
     */
    @Override
    public void destroy() {
        if (resource != null) {
            TestClass.getInstance(application).downloadPause(resource.getDownloadUrl());
        }
    }

    /**
     * Builds the title bar: centre title and colour, app name on the left and background colour.
     * Close finishes the activity, and the about button has no action.
     */
    @Override
    public View createView(final FragmentActivity activity) {
        View view = LayoutInflater.from(activity).inflate(R.layout.layout_widget_title, null);
        //标题栏
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(centerTitle);
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse. The
        // "#222222" and "#ffffff" defaults hold only until initEngine overwrites them from the
        // parameters.
        title.setTextColor(Color.parseColor(titleTextColor));
        TextView leftTitle = (TextView) view.findViewById(R.id.leftTitle);
        leftTitle.setText(appName);

        RelativeLayout titleLinearLayout = (RelativeLayout) view.findViewById(R.id.titleBackGround);
        titleLinearLayout.setBackgroundColor(Color.parseColor(titleBackground));
        view.findViewById(R.id.ooge_about_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        view.findViewById(R.id.ooge_close_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.finish();
            }
        });
        return view;
    }


    /**
     * 资源包是否需要更新
     */
    private boolean isPackageStale() {
        // The package is stale when the zip is missing, its MD5 cannot be read, or the MD5 differs
        // from the expected value compared case-insensitively.
        String zip = getZipPath();
        if (!new File(zip).exists()) {
            return true;
        }
        String fileMd5 = FileUtils.getFileMD5ToString(zip);
        if (TextUtils.isEmpty(fileMd5)) {
            return true;
        }
        return !TextUtils.equals(fileMd5.toLowerCase(), md5.toLowerCase());
    }

    /**
     * True when a file named by the expected MD5 exists inside the version directory.
     */
    private boolean isFileCached() {
        //md5文件是否存在
        String zip = getFilePath(md5);
        return FileUtils.isFileExists(zip);
    }

    /**
     * @return 版本路径
     */
    public String getVersionDir() {
        // The app directory plus the current version; a version change moves every path derived
        // from it.
        return getAppDir() + "/" + version;
    }

    /**
     * @return 应用路径
     */
    public String getAppDir() {
        String appId = getAppletId();
        // Lives under the app's private files directory, e.g. files/swgt/demo for app id "demo".
        return context.getFilesDir().getPath() + "/swgt/" + appId;
    }

    /**
     * @return cache路径
     */
    public String getCacheDirPath() {
        String appId = getAppletId();
        // The app id folder directly under the app's cache directory.
        return context.getCacheDir().getPath() + "/" + appId;
    }

    /**
     * @return sdcard路径
     */
    public String getSdcardDir(){
        String appId = getAppletId();
        // Plain concatenation, so the separator must come from getSdcardPath itself.
        return MDFileUtil.getSdcardPath() + appId;
    }

    /**
     * @return Zip包路径
     */
    public String getZipPath() {
        // The zip sits beside the version folder, e.g. files/swgt/demo/3.zip.
        return getVersionDir() + ".zip";
    }

    /**
     * @return 资源路径
     */
    public String getWidgetDir() {
        return getVersionDir() + "/widget";
    }

    /**
     * @return 配置文件
     */
    public ConfigInfo getConfig() {
        return config;
    }

    /**
     * @return 配置路径 /widget/config.json
     */
    public String getConfigPath() {
        // getConfigInfo reads this file in remote mode, e.g. files/swgt/demo/3/widget/config.json.
        return getWidgetDir() + "/config.json";
    }

    /**
     * @param md5 文件MD5信息
     * @return md5文件路径
     */
    private String getFilePath(String md5) {
        // The MD5 string is used as a file name inside the version folder.
        return getVersionDir() + "/" + md5;
    }

    /**
     * 升级提示对话框
     */
    public void showUpdateConfirm(final MicResource resource, final MicroApplication.DownloadCallback callback) {
        // Asks before downloading. "OK" starts the download with the given callback. "Cancel" on a
        // forced update (updateMode 1) finishes the MobActivity, or ends the process when the
        // context is something else; other modes just close the dialog.
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setTitle("应用更新");
        // The generated text is stored in the field, so later prompts keep the first size shown.
        if (TextUtils.isEmpty(updateMessage)) {
            updateMessage = "检测到资源更新，大小为" + formatSize(resource.getSize()) + "，确定更新吗？";
        }
        b.setMessage(updateMessage);
        b.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                MicroApplication.getInstance(application).startDownloadPackage(resource, callback);
            }
        });

        b.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (resource.getUpdateMode() == 1) {
                    if (context instanceof MobActivity) {
                        MicroAppUpdater.this.dialog.dismiss();
                        ((MobActivity) context).finish();
                    } else {
                        System.exit(0);
                    }
                } else {
                    dialog.dismiss();
                }
            }
        });

        // Not cancelable, so the user must pick a button instead of backing out of a forced
        // update.
        b.setCancelable(false);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = b.create();
        dialog.show();
    }

    /**
     * 更新失败提示
     */
    public void showUpdateFailed(final int code) {
        showDialog(code, "更新失败");
    }

    /**
     * Shows a message dialog whose button closes the app when code is 1 (finishing the
     * MobActivity, or ending the process) and otherwise just dismisses.
     */
    public void showDialog(final int code, String msg) {
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setTitle("应用更新");
        b.setMessage(msg);
        b.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (code == 1) {
                    if (context instanceof MobActivity) {
                        MicroAppUpdater.this.dialog.dismiss();
                        ((MobActivity) context).finish();
                    } else {
                        System.exit(0);
                    }
                } else {
                    dialog.dismiss();
                }
            }
        });
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = b.create();
        dialog.show();
    }

    /**
     * 更新成功提示
     */
    public void showUpdateSuccess() {

        // Its only button closes the MobActivity, or ends the process for any other context, so
        // the new package loads on the next start.
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setTitle("应用更新");
        b.setMessage("更新成功，请重启微应用");
        b.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (context instanceof MobActivity) {
                    MicroAppUpdater.this.dialog.dismiss();
                    ((MobActivity) context).finish();
                } else {
                    System.exit(0);
                }
            }
        });
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = b.create();
        dialog.show();
    }

    /**
     * 更新成功后的重启提示
     */
    public void showRestartDialog(final StateListener listener) {
        // Lets the listener decide what to do: OK reports state 1 and Cancel reports state 2. This
        // dialog is not stored in the shared field, so later dialogs do not dismiss it.
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setTitle("应用更新");
        b.setMessage("更新成功，请重启微应用");
        b.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onStateChanged(1, false);

            }
        });
        b.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onStateChanged(2, false);

            }
        });
        // Kept in a local, so this dialog is not replaced by the single-dialog handling the other
        // show methods use.
        AlertDialog dialog1 = b.create();
        dialog1.show();

    }

    /**
     * Horizontal progress dialog whose button only dismisses it. It must be shown before the
     * downloadWithProgress callback touches progressDialog.
     */
    private void showProgressDialog(final MicResource resource) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle("应用更新");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        progressDialog.show();
    }

    /**
     * 运营商提示
     */

    public void showCellularConfirm(final MicResource resource, final MicroApplication.DownloadCallback callback) {
        // Warns about cellular data before starting the download with the given callback. The
        // cancel rules match showUpdateConfirm.
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setTitle("应用更新");

        // Beta resources are built by hand with no size set, so the beta message leaves the size
        // out.
        if (beta) {
            b.setMessage("检测到微应用更新，你当前正在使用运营商网络，确定下载吗？");
        } else {
            b.setMessage("检测到微应用更新，需要下载的资源包大小为" + formatSize(resource.getSize()) + "，你当前正在使用运营商网络，确定下载吗？");
        }
        b.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                MicroApplication.getInstance(application).startDownloadPackage(resource, callback);

            }
        });

        b.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A forced update (updateMode 1) cannot be declined: the app is closed. Other
                // modes only close the prompt.
                if (resource.getUpdateMode() == 1) {
                    if (context instanceof MobActivity) {
                        dialog.dismiss();
                        ((MobActivity) context).finish();
                    } else {
                        System.exit(0);
                    }
                } else {
                    dialog.dismiss();
                }
            }
        });
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = b.create();
        dialog.show();
    }

    /**
     * Informs only; its button just dismisses and no retry is made here.
     */
    private void showNetworkError(String title) {
        final AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setTitle(title);
        b.setMessage("网络异常，资源包下载失败");
        b.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = b.create();
        dialog.show();
    }

    public String getAlias() {
        return alias;
    }

    public String getAppIdentifier() {
        return identifier;
    }

    /**
     * 应用版本检测（app/verify）所用的宿主、地址与参数
     */
    private Activity hostActivity;
    /**
     * Endpoint and form fields that checkUpdate posts; set through setUrl and setParams.
     */
    private String updateUrl;
    private Map<String, String> updateParams = new HashMap<>();

    /**
     * Used by the engine path, which gets its context from initEngine instead.
     */
    public MicroAppUpdater() {
    }

    /**
     * Host for the app update check; buildUpdateUrl, checkUpdate and showAppUpdate all need this
     * activity.
     */
    public MicroAppUpdater(Activity activity) {
        this.hostActivity = activity;
    }

    public void setUrl(String url) {
        this.updateUrl = url;
    }

    public void setParams(Map<String, String> params) {
        this.updateParams = params;
    }

    /**
     * 云端应用的检测地址：微应用配置的 url 加 /client/app/verify，带应用 id 与版本
     */
    public String buildUpdateUrl(String appId, String version) {
        // Query values are percent-encoded, so app id "a b" becomes "a%20b" in the URL.
        JSONObject micInfo = JSONObject.parseObject(MDModlueUtil.getMicAppConfigInfo(hostActivity));
        return micInfo.getString("url") + "/client/app/verify?appId=" + Uri.encode(appId) + "&version=" + Uri.encode(version);
    }

    /**
     * 向 updateUrl 提交参数。服务端 code 为 0 且给出新版本时弹窗提示，确定后打开下载地址；
     * 结果以服务端的 code、返回原文与检测地址回调，请求失败时 code 为 -1
     */
    public void checkUpdate(final UpdateCallback updateCallback) {
        // The URL and parameters are read once, so setUrl or setParams calls made during the
        // request do not change it.
        final String url = updateUrl;
        final Map<String, String> params = updateParams;
        // The post runs off the main thread, and its result is passed back through runOnUiThread
        // on the host activity.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code;
                String body;
                try {
                    body = MicroApplication.post(url, params);
                    // A body without a "code" field yields 0 from getIntValue, the same as
                    // success.
                    code = JSONObject.parseObject(body).getIntValue("code");
                } catch (Exception e) {
                    // Any failure in posting or parsing gives code -1 and a message in place of
                    // the body.
                    code = -1;
                    body = "检测更新失败：" + e.getMessage();
                }
                final int resultCode = code;
                final String result = body;
                hostActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On code 0 the "data" object is offered as an update dialog before the
                        // callback runs.
                        if (resultCode == 0) {
                            showAppUpdate(JSONObject.parseObject(result).getJSONObject("data"), updateCallback);
                        }
                        // The callback always runs, after any dialog is shown, with the code, body
                        // or error text and the URL used.
                        updateCallback.onUpdateResult(resultCode, result, url);
                    }
                });
            }
        }).start();
    }

    private void showAppUpdate(final JSONObject data, final UpdateCallback updateCallback) {
        // Skips the prompt when there is no data or the host is finishing, since a dialog cannot
        // be shown then.
        if (data == null || hostActivity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(hostActivity)
                .setTitle("发现新版本 " + data.getString("version"))
                .setMessage(data.getString("content"))
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the "url" from the data with an ACTION_VIEW intent so the system
                        // picks an app to fetch the new release.
                        hostActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(data.getString("url"))));
                    }
                })
                .setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining tells the caller through onDismiss; the dialog closes by
                        // itself.
                        updateCallback.onDismiss();
                    }
                })
                .show();
    }
}
