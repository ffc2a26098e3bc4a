package com.pelronor.hybird.md.engine.bridge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.LocationManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.blankj.utilcode.util.ActivityUtils;
import com.alibaba.fastjson.JSON;
import com.pelronor.NativeMethodDispatcher;
import com.pelronor.ReceiverEntry;
import com.pelronor.EngineManager;
import com.pelronor.hybird.md.engine.context.MDApplication;
import com.pelronor.hybird.md.engine.entity.WindowAnimation;
import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.ui.mob.MobActivity;
import com.pelronor.hybird.md.engine.ui.mob.lunch.widget.WidgetParams;
import com.pelronor.hybird.md.engine.util.BadgeUtil;
import com.pelronor.hybird.md.engine.util.MDBrightnessUtil;
import com.pelronor.hybird.md.engine.util.MDConstants;
import com.pelronor.hybird.md.engine.util.MDFileUtil;
import com.pelronor.hybird.md.engine.util.MDImageUtil;
import com.pelronor.hybird.md.engine.util.MDJsonUtil;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.util.StatusBarUtils;
import com.pelronor.immersionbar.ImmersionUtils;
import com.pelronor.mdmodule.R;
import com.pelronor.microapplication.MicroApplication;
import com.pelronor.microapplication.entity.UnZipResult;
import com.pelronor.microapplication.utils.DefaultZip;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class JSBridge extends MDModule implements INativieMethod {
    /**
     * Used both as the local broadcast action and as the key in broadcastReceiverMap.
     */
    public static final String RESTART_ACTION = "com.pelronor.micro.restart";
    private static final int REQUEST_CODE = 103;
    LocationManager locationManager;
    Criteria criteria;

    @Override
    public String callNative(String face_name, String params, String callbackId) {
        // Dispatch is by interface name; the dispatcher also decides the thread model for that
        // name.
        return NativeMethodDispatcher.callNative(this, face_name, params, callbackId);
    }

    @Override
    public int threadModel(String face_name) {
        return NativeMethodDispatcher.threadModel(face_name);
    }

    class ActionKind {
        String name;
        int code;

        public ActionKind(String name, int code) {
            this.name = name;
            this.code = code;
        }

        public static final int TYPE_1 = 1;

        public static final int TYPE_2 = 2;

        public static final int TYPE_3 = 3;

        public static final int TYPE_4 = 4;

        public static final int TYPE_5 = 5;

        public static final int TYPE_6 = 6;
    }

    /**
     * 拷贝文件
     *
     * @param sourceFile
     * @param targetFile
     */
    private void copyFile(File sourceFile, File targetFile) {
        // A null or missing source leaves the target untouched. Otherwise the target is
        // overwritten in 4 KB chunks; on a read or write error the target may be left partly
        // written.
        if (null == sourceFile || !sourceFile.exists()) {
            return;
        }
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;

        try {
            inputStream = new FileInputStream(sourceFile);
            outputStream = new FileOutputStream(targetFile);
            byte[] buffer = new byte[1024 * 4];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception e) {
            }
        }
    }


    /**
     * Empty params query the current webview; otherwise the window named by "name". A parse
     * failure still calls back, with status false.
     */
    public void canGoBack(String params, String cbId) {
        boolean status = false;
        if (MDTextUtil.isEmpty(params)) {
            status = mdWebview.canGoBack();
        } else {
            try {
                JSONObject jsonObject = new JSONObject(params);
                String win_name = jsonObject.optString("name");
                status = mdWebview.getWindow_2().canGoBack(win_name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        JSONObject result = new JSONObject();
        try {
            result.put("status", status);
            excuteCallback(cbId, result.toString(), null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Same target rules as canGoBack, but no callback is sent.
     */
    public void goBack(String params, String cbId) {
        if (MDTextUtil.isEmpty(params)) {
            mdWebview.goBack();
        } else {
            try {
                JSONObject jsonObject = new JSONObject(params);
                String win_name = jsonObject.optString("name");
                mdWebview.getWindow_2().goBack(win_name, mdWebview);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Mirrors canGoBack; a parse failure reports status false.
     */
    public void canGoForward(String params, String cbId) {
        boolean status = false;
        if (MDTextUtil.isEmpty(params)) {
            status = mdWebview.canGoForward();
        } else {
            try {
                JSONObject jsonObject = new JSONObject(params);
                String win_name = jsonObject.optString("name");
                status = mdWebview.getWindow_2().canGoForward(win_name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        JSONObject result = new JSONObject();
        try {
            result.put("status", status);
            excuteCallback(cbId, result.toString(), null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public void goForward(String params, String cbId) {
        if (MDTextUtil.isEmpty(params)) {
            mdWebview.goForward();
        } else {
            try {
                JSONObject jsonObject = new JSONObject(params);
                String win_name = jsonObject.optString("name");
                mdWebview.getWindow_2().goForward(win_name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void getAppIcon(String params, String cbId) {
        // Each call overwrites the same appIcon.png under the app's sdcard directory, compressed
        // at quality 80, and that fixed path is what gets reported.
        String appIconPath = MDFileUtil.getAppSdcardPath() + File.separator + "appIcon.png";
        File f = new File(appIconPath);
        try {
            ApplicationInfo applicationInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), 0);
            Drawable drawable = applicationInfo.loadIcon(mContext.getPackageManager());
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            MDImageUtil.saveCompressBitmap(bitmap, f, 80);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        JSONObject res = new JSONObject();
        try {
            res.put("url", appIconPath);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        excuteCallback(cbId, res.toString(), null);
    }

    /**
     * 设置应用图标显示的消息数量
     *
     * @param params
     * @param cbId
     */
    public void setAppIconBadge(String params, String cbId) {
        try {
            JSONObject jsonObject = new JSONObject(params);
            // optString turns a JSON number into text, so both 5 and "5" are accepted.
            String number = jsonObject.optString("number");
            if (number != null) {
                int num = Integer.parseInt(number);
                BadgeUtil.setBadgeCount(mContext, num);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void setBrightness(String params, String cbId) {
        Map<String, Object> result = new ArrayMap<>();
        float currentBri = MDBrightnessUtil.getScreenBrightness(mContext);
        // The reported value is the brightness before the change, scaled from 0–255 to 0–1, e.g.
        // 128 gives about 0.50. The callback is sent even when params fail to parse.
        result.put("value", currentBri / 255);
        try {
            JSONObject jsonObject = new JSONObject(params);
            // optDouble yields NaN when "value" is absent, and that is passed to the setter
            // unchanged.
            float brightness = (float) jsonObject.optDouble("value");
            MDBrightnessUtil.setScreenBrightness(((Activity) mContext), brightness);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        excuteCallback(cbId, MDJsonUtil.toJson(result), null);
    }

    /**
     * 设置状态栏的明暗
     *
     * @param params 参数值：light\dark，默认是light
     * @param cbId
     */
    public void setStatusBarStyle(String params, String cbId) {
        boolean isEmpty = MDTextUtil.isEmpty(params);

        try {
            JSONObject o = new JSONObject(params);
            String style = o.optString("style", "light");
            // Light mode is applied first to obtain the previous UI flags, which the requested
            // mode is then applied on top of. Any style other than "dark" means light. Empty
            // params fail to parse and leave the bar unchanged.
            int uiOld = StatusBarUtils.StatusBarLightMode(((Activity) mContext));

            if ("dark".equals(style)) {
                StatusBarUtils.StatusBarDarkMode(((Activity) mContext), uiOld);
            } else {
                StatusBarUtils.StatusBarLightMode(((Activity) mContext), uiOld);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public void setStatusBar(String params, String cbId) {
        if (MDTextUtil.isEmpty(params)) {
            MDModlueUtil.log("setStatusBarColor参数为空！！！");
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(params);
            // Defaults are a light grey bar with dark font when the keys are missing.
            String statusBarColor = jsonObject.optString("statusBarColor", "#f0f0f0");
            boolean statusBarDarkFont = jsonObject.optBoolean("statusBarDarkFont", true);
            ImmersionUtils.ins().setStatusBar(mdWebview.getWindow_2(), statusBarColor, statusBarDarkFont);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setAppResult(String params, String cbId) {
        if (MDTextUtil.isEmpty(params)) {
            MDModlueUtil.log("参数不能为空！");
            return;
        }
        Intent intent = new Intent();
        // The raw params string is handed back as the "result" extra with RESULT_OK; contexts
        // other than MDMainActivity are ignored.
        intent.putExtra("result", params);
        if (mContext instanceof MDMainActivity) {
            ((MDMainActivity) mContext).setResult(Activity.RESULT_OK, intent);
        }
    }

    public void openKeyboard(String params, String cbId) {
        if (mContext != null) {
            // Nothing happens unless some view holds focus. toggleSoftInput toggles, so calling it
            // while the keyboard is shown hides it.
            if (((MDMainActivity) mContext).getCurrentFocus() == null) {

            } else {
                InputMethodManager m = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (m != null) {
                    m.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
            }
        }
    }

    public void closeKeyboard(String params, String cbId) {
        if (mContext != null) {
            if (((MDMainActivity) mContext).getCurrentFocus() == null) {

            } else {
                //隐藏键盘
                InputMethodManager m = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                // The window token of the focused view is what the input method needs to hide the
                // keyboard.
                View currentFocusView = ((MDMainActivity) mContext).getCurrentFocus();
                if (m != null && currentFocusView != null) {
                    m.hideSoftInputFromWindow(currentFocusView.getWindowToken(), 0);
                }
            }
        }
    }

    public void setWebviewJSStatus(String params, String cbId) {
        if (MDTextUtil.isEmpty(params)) return;
        try {
            JSONObject jsonObject = new JSONObject(params);
            // This is a static flag, so the setting applies process-wide, and a missing key resets
            // it to false.
            MDConstants.ISCONTINUERUNJS = jsonObject.optBoolean("isContinusRunJS", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * 打开微应用
     *
     * @param params
     * @param cbId
     */
    public void openMApp(String params, String cbId) {
        if (MDTextUtil.isEmpty(params)) return;
        // The engine is initialised with the application and the public key is set on
        // MicroApplication before any resource is loaded or verified.
        EngineManager.getInstance().init(MDApplication.getInstance());
        WidgetParams widgetParams = MDJsonUtil.fromJson(params, WidgetParams.class);
        com.pelronor.microapplication.MicroApplication.getInstance(((Activity) mContext).getApplication()).setPublicKey(MDModlueUtil.getMicroAppPublicKey(mContext));
        loadAndOpenApp(params, cbId, widgetParams);
    }

    /**
     * 打开启动页面
     *
     * @param params
     * @param cbId
     * @param widgetParams
     */
    private void openMobActivity(String params, String cbId, WidgetParams widgetParams) {
        Intent intent = new Intent(mContext, MobActivity.class);
        intent.putExtra("identification", getDeviceId(params, cbId));
        intent.putExtra("paramsWhat", JSON.toJSONString(widgetParams));
        intent.putExtra("isShowSplashActivity", false);
        // With no animation object the activity enters from the bottom; with a type of null or
        // "none" it starts with no custom transition. The exit animation is always the system fade
        // out.
        if (widgetParams.animation != null) {//动画
            WindowAnimation animation = widgetParams.animation;
            if (animation.getType() == null || animation.getType().equals("none")) {
                ActivityUtils.startActivity(intent);
            } else {
                // Every branch of the switch overwrites this initial value; an unknown subType
                // enters from the bottom.
                int action_in = R.anim.down;
                switch (animation.getSubType()) {
                    case "from_top":
                        action_in = R.anim.down;
                        break;
                    case "from_bottom":
                        action_in = R.anim.up_from_in;
                        break;
                    case "from_left":
                        action_in = R.anim.left_from_in;
                        break;
                    case "from_right":
                        action_in = R.anim.right_from_out;
                        break;
                    default:
                        action_in = R.anim.up_from_in;
                        break;
                }
                ActivityUtils.startActivity(intent, action_in, android.R.anim.fade_out);
            }
        } else {//未指定动画时从底部进入
            ActivityUtils.startActivity(intent, R.anim.up_from_in, android.R.anim.fade_out);
        }

        //注册本地广播监听
        if (mContext instanceof MDMainActivity) {
            // The restart receiver is registered once per MDMainActivity. The map entry keeps the
            // filter and receiver together so they can be found and unregistered later, as
            // RestartReceiver does for another action.
            if (!((MDMainActivity) mContext).broadcastReceiverMap.containsKey(RESTART_ACTION)) {
                // LocalBroadcastManager is obtained from the application context so the shared
                // instance does not hold on to this activity.
                LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext.getApplicationContext());
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(RESTART_ACTION);
                MobStartReceiver mobStartReceiver = new MobStartReceiver();
                broadcastManager.registerReceiver(mobStartReceiver, intentFilter);
                ReceiverEntry receiverEntry = new ReceiverEntry(intentFilter, mobStartReceiver);
                ((MDMainActivity) mContext).broadcastReceiverMap.put(RESTART_ACTION, receiverEntry);
            }
        }
    }

    /**
     * 接收重启广播并重新打开MobActivity。
     */
    class MobStartReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The relaunch uses the identification and params carried by the broadcast, not those
            // of the call that registered this receiver, and always skips the splash screen.
            Intent newIntent = new Intent(mContext, MobActivity.class);
            newIntent.putExtra("identification", intent.getStringExtra("identification"));
            newIntent.putExtra("paramsWhat", intent.getStringExtra("paramsWhat"));
            /**是否显示splashactivity*/
            newIntent.putExtra("isShowSplashActivity", false);
            ActivityUtils.startActivity(newIntent, R.anim.up_from_in, android.R.anim.fade_out);
        }
    }

    /**
     * 加载数据并打开应用
     *
     * @param params
     * @param cbId
     * @param widgetParams
     */
    private void loadAndOpenApp(String params, String cbId, WidgetParams widgetParams) {
        // The resource directory is keyed by identifier when one is given and by alias otherwise;
        // with neither, the method returns without opening anything or calling back. The same key
        // decides which field of each "apps" entry is compared below.
        final com.pelronor.microapplication.MicroApplication app = com.pelronor.microapplication.MicroApplication.getInstance(((Activity) mContext).getApplication());
        String destPath = null;
        String identifier = null, identifierKey = null;
        if (!TextUtils.isEmpty(widgetParams.identifier)) {
            destPath = app.getResourceDir(widgetParams.identifier);
            identifier = widgetParams.identifier;
            identifierKey = "identifier";
        } else if (!TextUtils.isEmpty(widgetParams.alias)) {
            destPath = app.getResourceDir(widgetParams.alias);
            identifier = widgetParams.alias;
            identifierKey = "alias";
        } else {
            return;
        }
        final File destFolder = new File(destPath);
        // An existing resource folder counts as already installed, so the activity opens directly
        // and no archive is read or verified again.
        if (!destFolder.exists()) {
            try {
                String configInfo = MDModlueUtil.getMicAppConfigInfo(mContext);
                // With no micro app config at all, the activity still opens and relies on whatever
                // MobActivity finds at runtime.
                if (TextUtils.isEmpty(configInfo)) {
                    openMobActivity(params, cbId, widgetParams);
                    return;
                }
                JSONObject pathObj = new JSONObject(configInfo);
                boolean isHasLoadIdentifier = false;
                if (pathObj.has("apps")) {
                    JSONArray jsonArray = pathObj.getJSONArray("apps");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String identifierKeyForApp = jsonObject.optString(identifierKey);
                        // optString returns an empty string for a missing key, so this comparison
                        // never sees null. Every matching entry is handled, so duplicate entries
                        // extract and open once per match.
                        if (identifierKeyForApp.equals(identifier)) {
                            String path = jsonObject.optString("path");
                            String version = jsonObject.optString("version");
                            boolean verify = jsonObject.optBoolean("verify");
                            String realFilePath = MDModlueUtil.getRealFilePath(path, mContext);
                            // destPath is assigned in more than one branch, so it is not
                            // effectively final; this copy is what the anonymous callbacks below
                            // can capture.
                            final String finalDestPath = destPath;
                            // Three sources are mutually exclusive: an archive under
                            // assets/widget, a plain file path, or the MicroApplication installer
                            // with optional signature verification.
                            if (MDConstants.PATH_MODULE) {
                                final InputStream zip = mContext.getAssets().open("widget" + File.separator + realFilePath);
                                // Assets and loader archives are extracted into a subfolder named
                                // after the entry's version.
                                boolean isSuccess = new DefaultZip().unzip(zip, finalDestPath + File.separator + version);
                                zip.close();
                                if (!isSuccess) {
                                    showMissingResourceDialog(((Activity) mContext));
                                    return;
                                }
                                openMobActivity(params, cbId, widgetParams);
                            } else if (MDConstants.PATH_LOADER) {
                                File file = new File(realFilePath);
                                if (file.exists()) {
                                    InputStream zip = new FileInputStream(file);
                                    boolean isSuccess = new DefaultZip().unzip(zip, finalDestPath + File.separator + version);
                                    zip.close();
                                    if (!isSuccess) {
                                        showMissingResourceDialog(((Activity) mContext));
                                        return;
                                    }
                                    openMobActivity(params, cbId, widgetParams);
                                }
                            } else {
                                File file = new File(MDModlueUtil.getRealFilePath(path, mContext));
                                if (file.exists()) {
                                    if (verify) {
                                        // Extraction only starts from onSuccess, after
                                        // verification against the micro app public key; a failed
                                        // verification shows the missing resource dialog instead.
                                        app.verify(MDModlueUtil.getMicroAppPublicKey(mContext), file.getAbsolutePath(), new com.pelronor.microapplication.MicroApplication.ResultCallback() {
                                            @Override
                                            public void onStart() {
                                            }

                                            @Override
                                            public void onUpdating(int progress, Object o) {

                                            }

                                            @Override
                                            public void onSuccess() {
                                                // These callbacks may arrive off the main thread,
                                                // which is why the dialog helper posts to the UI
                                                // thread.
                                                app.unzipResourceFile(version, finalDestPath, MDModlueUtil.getRealFilePath(path, mContext), new com.pelronor.microapplication.MicroApplication.ZipListener() {
                                                    @Override
                                                    public void onZipResponse(UnZipResult unZipResult) {
                                                        if (unZipResult.getErrcode() == 0) {
                                                            openMobActivity(params, cbId, widgetParams);

                                                        } else {
                                                            showMissingResourceDialog(((Activity) mContext));
                                                        }
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onFail(int i, String s) {
                                                showMissingResourceDialog(((Activity) mContext));
                                            }
                                        });
                                    } else {
                                        app.unzipResourceFile(version, finalDestPath + File.separator + version, MDModlueUtil.getRealFilePath(path, mContext), new com.pelronor.microapplication.MicroApplication.ZipListener() {
                                            @Override
                                            public void onZipResponse(UnZipResult unZipResult) {
                                                if (unZipResult.getErrcode() == 0) {
                                                    openMobActivity(params, cbId, widgetParams);
                                                } else {
                                                    showMissingResourceDialog(((Activity) mContext));
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                            isHasLoadIdentifier = true;
                        }
                    }
                    if (!isHasLoadIdentifier) {
                        openMobActivity(params, cbId, widgetParams);
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
                showMissingResourceDialog(((Activity) mContext));
            } catch (IOException e) {
                e.printStackTrace();
                showMissingResourceDialog(((Activity) mContext));
            }
        } else {
            openMobActivity(params, cbId, widgetParams);
        }
    }

    public void showMissingResourceDialog(Activity activity) {
        // The builder is prepared on the calling thread and only shown on the UI thread.
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage("根据配置找不到相应的资源包\\n请联系软件开发商");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        // 回调可能不在主线程，切回主线程显示
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                builder.show();
            }
        });
    }

    class RestartReceiver extends BroadcastReceiver {
        private boolean restart = false;
        private String appId;
        private String appParams;


        public RestartReceiver(boolean restart, String appId, String appParams) {
            this.restart = restart;
            this.appId = appId;
            this.appParams = appParams;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a receiver built with restart set reacts. The startnew receiver is unregistered
            // and dropped from the map before reopening, so later broadcasts of that action no
            // longer reach it.
            if (restart) {
                LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext.getApplicationContext());
                if (((MDMainActivity) mContext).broadcastReceiverMap.containsKey("com.pelronor.micro.startnew")) {
                    broadcastManager.unregisterReceiver(((MDMainActivity) mContext).broadcastReceiverMap.get("com.pelronor.micro.startnew").getReceiver());
                    ((MDMainActivity) mContext).broadcastReceiverMap.remove("com.pelronor.micro.startnew");
                }
                openMApp(appId, appParams);
            }
        }
    }
}
