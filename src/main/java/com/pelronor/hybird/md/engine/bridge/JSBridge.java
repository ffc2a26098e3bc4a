/*
 * Exposes native Android features to web pages running in MDWebview. Each public method takes a
 * JSON parameter string and a callback id, and either returns a string at once or answers later
 * through excuteCallback or handleCallback. callNative routes named calls from the page through
 * NativeMethodDispatcher to these methods, and threadModel tells the dispatcher which thread each
 * one runs on. Window and frame calls are forwarded to the webview's MDWindow, and
 * permission-gated features do their work inside a setPermiss or requestStoragePermission granted
 * callback. Camera, album, video, recorder and folder-grant flows start activities and finish in
 * onActivityResult, which reads shared fields such as media, callbackId, recordFile, cacheFile,
 * audioPath and grantCallbackId, so a later call of the same kind replaces what an earlier one
 * stored.
 */
package com.pelronor.hybird.md.engine.bridge;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriPermission;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.ArrayMap;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.MimeTypeMap;
import android.widget.DatePicker;
import android.widget.TimePicker;
import com.alibaba.fastjson.JSON;
import com.blankj.utilcode.util.ActivityUtils;
import com.github.gzuliyujiang.oaid.DeviceID;
import com.pelronor.ActionSheet;
import com.pelronor.AppRestarter;
import com.pelronor.BridgeTask;
import com.pelronor.CompressListener;
import com.pelronor.DeviceInfo;
import com.pelronor.DialogUtil;
import com.pelronor.EngineManager;
import com.pelronor.HttpCallback;
import com.pelronor.HttpErrorUtil;
import com.pelronor.HttpManager;
import com.pelronor.LocalNotificationManager;
import com.pelronor.LocationCallback;
import com.pelronor.LocationHelper;
import com.pelronor.Logger;
import com.pelronor.MicroAppUpdateListener;
import com.pelronor.NativeMethodDispatcher;
import com.pelronor.PermissionTypeMapper;
import com.pelronor.PrivacyPrefs;
import com.pelronor.ReceiverEntry;
import com.pelronor.RequestParam;
import com.pelronor.RequestParams;
import com.pelronor.RequestPermissionDialog;
import com.pelronor.ScriptUtil;
import com.pelronor.TaskResult;
import com.pelronor.ToastUtil;
import com.pelronor.WdgPreferenceManager;
import com.pelronor.WdgVersionStore;
import com.pelronor.WinCloseListener;
import com.pelronor.ZipUtils;
import com.pelronor.hybird.md.engine.bridge.luban.Luban;
import com.pelronor.hybird.md.engine.context.MDApplication;
import com.pelronor.hybird.md.engine.db.SqliteDBControl;
import com.pelronor.hybird.md.engine.device.MDAudioManager;
import com.pelronor.hybird.md.engine.entity.AddressComponent;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.entity.ConfigInfo;
import com.pelronor.hybird.md.engine.entity.EmailBodyParam;
import com.pelronor.hybird.md.engine.entity.ExecuteSqlReq;
import com.pelronor.hybird.md.engine.entity.ExecuteSqlRes;
import com.pelronor.hybird.md.engine.entity.FrameAnimation;
import com.pelronor.hybird.md.engine.entity.GetPrefsReq;
import com.pelronor.hybird.md.engine.entity.MDDownload;
import com.pelronor.hybird.md.engine.entity.MDMedia;
import com.pelronor.hybird.md.engine.entity.MDRequest;
import com.pelronor.hybird.md.engine.entity.PermissonParams;
import com.pelronor.hybird.md.engine.entity.SmsParam;
import com.pelronor.hybird.md.engine.entity.SplashEntity;
import com.pelronor.hybird.md.engine.entity.UIActionSheetParam;
import com.pelronor.hybird.md.engine.entity.UIAlertParam;
import com.pelronor.hybird.md.engine.entity.UIDatePickerParam;
import com.pelronor.hybird.md.engine.entity.UIPromptParam;
import com.pelronor.hybird.md.engine.entity.UIToastParam;
import com.pelronor.hybird.md.engine.entity.WindowAnimation;
import com.pelronor.hybird.md.engine.entity.WindowParam;
import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.ui.mob.MobActivity;
import com.pelronor.hybird.md.engine.ui.mob.lunch.widget.WidgetParams;
import com.pelronor.hybird.md.engine.util.AndroidWorkaround;
import com.pelronor.hybird.md.engine.util.AppInfoUtil;
import com.pelronor.hybird.md.engine.util.BadgeUtil;
import com.pelronor.hybird.md.engine.util.LocationConverterUtil;
import com.pelronor.hybird.md.engine.util.MDBrightnessUtil;
import com.pelronor.hybird.md.engine.util.MDBuildConfigUtil;
import com.pelronor.hybird.md.engine.util.MDConfigLoad;
import com.pelronor.hybird.md.engine.util.MDConstants;
import com.pelronor.hybird.md.engine.util.MDFileUtil;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.util.MDHttpUtil;
import com.pelronor.hybird.md.engine.util.MDImageUtil;
import com.pelronor.hybird.md.engine.util.MDJsonUtil;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDNativeUtils;
import com.pelronor.hybird.md.engine.util.MDResourcesUtil;
import com.pelronor.hybird.md.engine.util.MDSharedPreference;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.util.MDUriUtils;
import com.pelronor.hybird.md.engine.util.MDWebPathUtil;
import com.pelronor.hybird.md.engine.util.PermissionUtils;
import com.pelronor.hybird.md.engine.util.SplashDownloadUtil;
import com.pelronor.hybird.md.engine.util.StatusBarUtils;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.module.mdyhModule.JNIUtils;
import com.pelronor.immersionbar.ImmersionUtils;
import com.pelronor.mdmodule.R;
import com.pelronor.microapplication.MicroApplication;
import com.pelronor.microapplication.entity.UnZipResult;
import com.pelronor.microapplication.utils.DefaultZip;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each bridge is bound to one context and one MDWebview. Most methods either return a string to
 * the page at once or answer later through excuteCallback with the callbackId the page sent.
 * Several flows keep their state in instance fields rather than in the call, so a second call of
 * the same kind before the first finishes replaces the stored callback id, media options or file
 * targets.
 */
@SuppressLint("NewApi")
public class JSBridge extends MDModule implements INativieMethod {
    /**
     * Name passed to setModuleName; the page's calls reach this module under it.
     */
    public static final String MODULE_NAME = "md";
    /**
     * Matched in onActivityResult to resume the stored permissionCallback. The same value is used
     * again as CODE_PERMISSION_GRANTED inside ImageTask.
     */
    public static final int REQUEST_CODE_1007 = 1007;
    public static final int REQUEST_CODE_301 = 301;
    /**
     * Local broadcast actions. ACTION_START_NEW is also the key under which MDMainActivity's
     * broadcastReceiverMap holds a launcher receiver, which RestartReceiver and OpenAppReceiver
     * unregister before they reopen a micro app.
     */
    public static final String ACTION_RESTART = "com.pelronor.micro.restart";
    public static final String ACTION_START_NEW = "com.pelronor.micro.startnew";
    /**
     * Request code for the document-tree picker started by requestGrantAndroidData.
     * onActivityResult answers grantCallbackId for it whether the user picks a folder or cancels.
     */
    public static final int REQUEST_CODE_1006 = 1006;
    /**
     * Codes 101 and 102 are never passed to startActivityForResult. They tag BridgeTask and
     * TaskResult objects so ImageTask knows whether it is handling a camera photo (101) or an
     * album pick (102).
     */
    private static final int REQUEST_CODE_101 = 101;
    private static final int REQUEST_CODE_102 = 102;
    private static final int REQUEST_CODE_103 = 103;
    /**
     * Codes 201 to 205 are the startActivityForResult codes for, in order: camera photo, album
     * image, album video, camera video and the system sound recorder. onActivityResult matches on
     * them.
     */
    private static final int REQUEST_CODE_201 = 201;
    private static final int REQUEST_CODE_202 = 202;
    private static final int REQUEST_CODE_203 = 203;
    private static final int REQUEST_CODE_204 = 204;
    private static final int REQUEST_CODE_205 = 205;
    /**
     * Set by every constructor call, so it holds the most recently built bridge. startLocation
     * hands it to LocationHelper, which then reports through that instance.
     */
    private static MDModule currentModule;
    /**
     * Options of the latest getMedia call. onActivityResult, handleImageResult and compressImage
     * read it when the picked or captured media comes back, so it must be set before those run.
     */
    private MDMedia media;
    private MediaRecorder mediaRecorder;
    private MediaPlayer mediaPlayer;
    private File mediaFile;
    private File tempFile;
    private String filePath;
    private String fileName;
    /**
     * locationManager is created lazily by getLocation or getLastKnownLocation. locationListener
     * holds the single listener getLocation keeps registered, which stopLocation and clean remove.
     */
    LocationManager locationManager;
    Criteria criteria;
    LocationListener locationListener;
    private static final String DEVICE_UUID_KEY = "deviceUuid";
    /**
     * Callback id of the latest startLocation. The LocationHelper callback reads this field each
     * time it fires, so a later startLocation redirects updates from the reused helper to the new
     * id.
     */
    public String callbackName;
    /**
     * Callback id stored by requestGrantAndroidData and answered from onActivityResult when the
     * tree picker returns.
     */
    public String grantCallbackId;
    private Uri fileUri;
    /**
     * Last callback given to requestStoragePermission. onActivityResult runs it again when a
     * REQUEST_CODE_1007 result arrives, and ImageTask does the same for a CODE_PERMISSION_GRANTED
     * task.
     */
    private IPermission permissionCallback;
    /**
     * The single progress dialog. showProgress will not open a second one while it is showing, and
     * hideProgress dismisses it.
     */
    private ProgressDialog progressDialog;
    /**
     * Created on the first granted startLocation and reused afterwards, so settings applied in one
     * call stay on it for later calls unless a later call changes them.
     */
    private LocationHelper helper;
    private String locationAddress;

    private double accuracy;
    private double latitude;
    private int count = 0;
    /**
     * Parameters of the most recent actionSheet call.
     */
    private UIActionSheetParam actionSheetParam = null;
    /**
     * Device id memo for getDeviceId. Once it holds a non-empty value, getDeviceId returns it
     * without asking DeviceID or the user again. It may be filled later from a permission callback
     * rather than during the call itself.
     */
    AtomicReference<String> deviceIdCache = new AtomicReference<>();

    /**
     * One SQLite controller per bridge. It holds every database opened through openDatabase, and
     * the close, transaction and SQL methods find databases through it by name and path.
     */
    private SqliteDBControl dbControl;

    /**
     * Registers under MODULE_NAME, creates the database controller and makes this instance the
     * static currentModule used by location tracking.
     */
    public JSBridge(Context context, MDWebview mWebview) {
        super(context, mWebview);
        setModuleName(MODULE_NAME);
        dbControl = new SqliteDBControl();
        currentModule = this;
    }


    /**
     * Stores the callback first so a REQUEST_CODE_1007 activity result can resume it, then asks
     * for external storage read and write access. The request is made only on API 23 and above;
     * below that, the callback does not run. Denial shows the permission dialog labelled for
     * storage instead of calling back, so the page gets no answer on that path.
     */
    private void requestStoragePermission(final IPermission permission) {
        permissionCallback = permission;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setPermiss(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionUtils.OnPermissionListener() {
                @Override
                public void onPermissionGranted() {
                    permission.onPermissionGranted();
                }

                @Override
                public void onPermissionDenied(String[] deniedPermissions) {
                    showPermissionDialog("存储权限", "");
                }
            });
        }
    }

    private void requestPhonePermission(final IPermission permission) {
        setPermiss(new String[]{Manifest.permission.READ_PHONE_STATE}, new PermissionUtils.OnPermissionListener() {
            @Override
            public void onPermissionGranted() {
                permission.onPermissionGranted();
            }

            @Override
            public void onPermissionDenied(String[] deniedPermissions) {
                showPermissionDialog("手机权限", "");
            }
        });
    }

    private void requestStorageAndPhonePermission(final IPermission permission) {
        setPermiss(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE}, new PermissionUtils.OnPermissionListener() {
            @Override
            public void onPermissionGranted() {
                permission.onPermissionGranted();
            }

            @Override
            public void onPermissionDenied(String[] deniedPermissions) {
                showPermissionDialog("存储权限、手机权限", "");
            }
        });
    }

    /**
     * Returns "true" when either GPS or network location is enabled and "false" when both are off.
     * With isJumpSetting, the false case also opens the system location settings. Malformed JSON
     * only leaves isJumpSetting false, so the check still runs.
     */
    public String locationServicesEnabled(String jsonStr, String callbackId) {
        boolean isJumpSetting = false;
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            isJumpSetting = jsonObject.optBoolean("isJumpSetting");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        boolean isGpsProviderOpen = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkProviderOpen = locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!(isGpsProviderOpen || isNetworkProviderOpen)) {
            if (isJumpSetting) {
                Intent intent = new Intent(
                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                mContext.startActivity(intent);
            }
            return "false";
        }
        return "true";
    }

    /**
     * 打开新的window
     *
     * @param jsonContent
     * @param callbackId
     */
    public void openWin(String jsonContent, final String callbackId) {
        // When orientation locking is on, the host must accept orientation changes; if it does
        // not, nothing opens. Otherwise the app-wide orientation stored under "appOrientation" is
        // applied before the new window appears.
        if (MDConstants.ORIENTATION) {
            if (!(mContext instanceof OrientationSubmit)) {
                return;
            }
            OrientationSubmit mSubmit = (OrientationSubmit) mContext;
            mSubmit.submit(MDConstants.orientationMap.get("appOrientation"));
        }
        Logger.log("", 1, "curent-----thread----:" + Thread.currentThread().getName(), 0);
        // The raw JSONObject is kept only to test whether "bounces" was sent, because the parsed
        // WindowParam alone does not show whether the key was present.
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(jsonContent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final WindowParam windowParam = MDGsonUtil.getInstance().fromJson(jsonContent.toString(), WindowParam.class);
        // Name and url are required, and "root" is reserved. Each failure is only logged, and the
        // page's callback is never called.
        if (MDTextUtil.isEmpty(windowParam.name) || MDTextUtil.isEmpty(windowParam.url)) {
            Logger.log("", 2, "name或者url为空", 0);
            return;
        }
        if (windowParam.name.equals("root")) {
            Logger.log("", 2, "window名字不能为root", 0);
            return;
        }
        // The new window starts with the app-wide orientation, recorded under its own name.
        // setScreenOrientation may later replace it for that window.
        MDConstants.orientationMap.put(windowParam.name, MDConstants.orientationMap.get("appOrientation"));
        if (windowParam.pageParam != null) {
            windowParam.mdpageParams = windowParam.pageParam.toString();
        }
        // Relative page urls are resolved against the url of the page making the call.
        windowParam.realUrl = MDWebPathUtil.getUrlNativePath(mContext, windowParam.url, mdWebview.getUrl());
        if (jsonObject != null) {
            if (jsonObject.has("bounces")) {
                windowParam.windowBounces = windowParam.bounces;
            }
        }
        // The listener lives in one global slot, so each openWin replaces the previous one. It
        // answers callbackId only when a later closeWin or closeToWin names this window in
        // effectName and sends a non-empty effectResult. For example, closing with effectName
        // "detail" answers whoever opened window "detail".
        setWinCloseListener(new WinCloseListener() {
            @Override
            public void onWinClose(String resultName,String callbackJson) {
                if (resultName.equals(windowParam.name)) {
                    handleCallback(buildResult(0, "上级页面返回参数" ,callbackJson), callbackId);
                }
            }
        });
        mdWebview.getMDWindow().openWindow(windowParam);
    }

    private void setWinCloseListener(WinCloseListener mIWinClose) {
        MDConstants.mIWinClose = mIWinClose;
    }

    /**
     * Wraps jsonStr as the success payload for callbackId, with no error, and hands it to
     * excuteCallback. The output of buildResult is the usual input.
     */
    public void handleCallback(String jsonStr, String callbackId) {
        CallbackInfo callback = new CallbackInfo();
        callback.callbackId = callbackId;
        callback.data = jsonStr;
        callback.error = null;
        excuteCallback(callback);
    }

    /**
     * 设置屏幕方向
     *
     * @param jsonContent
     * @param callbackId
     */
    public void setScreenOrientation(String jsonContent, String callbackId) {
        // Turns on orientation locking app-wide before any validation, so later openWin calls
        // require an OrientationSubmit host even when this call returns early.
        MDConstants.ORIENTATION = true;
        String currentName = mdWebview.getName();
        if (MDTextUtil.isEmpty(jsonContent)) {
            MDModlueUtil.log("屏幕方向不能为空！");
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonContent);
            String orient = jsonObject.optString("orientation");
                if (!(mContext instanceof OrientationSubmit)) {
                    return;
                }
                OrientationSubmit mSubmit = (OrientationSubmit) mContext;
                // The chosen mode is applied at once and also stored under the current window's
                // name in orientationMap. An unknown value changes nothing but still leaves
                // locking switched on. For example, "landscape" stores
                // SCREEN_ORIENTATION_SENSOR_LANDSCAPE, which lets the sensor flip between the two
                // landscape sides.
                switch (orient) {
                    case "portrait"://只允许竖向
                        MDConstants.orientationMap.put(currentName, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        mSubmit.submit(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        break;
                    case "portraitUpsideDown"://竖向反转
                        MDConstants.orientationMap.put(currentName, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                        mSubmit.submit(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);

                        break;
                    case "landscapeLeft"://横向左移
                        MDConstants.orientationMap.put(currentName, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        mSubmit.submit(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        break;
                    case "landscapeRight"://横向右移
                        MDConstants.orientationMap.put(currentName, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        mSubmit.submit(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        break;
                    case "unknown"://跟随传感器，四个方向均可
                        MDConstants.orientationMap.put(currentName, ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                        mSubmit.submit(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                        break;
                    case "landscape"://横向，跟随传感器在两个横向之间变化
                        MDConstants.orientationMap.put(currentName, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        mSubmit.submit(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        break;
                    default:
                        break;
                }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 关闭当前和指定的窗口
     *
     * @param jsonStr
     * @param callbackId
     */
    public void closeToWin(String jsonStr, String callbackId) {
        // The window stack is popped first. Afterwards, if effectResult is non-empty and a close
        // listener is registered, the listener gets effectName and effectResult, so the opener of
        // that window receives the result.
        mdWebview.getMDWindow().popToWindow(jsonStr);
        try{
            if(!MDTextUtil.isEmpty(jsonStr)){
                String effect = new JSONObject(jsonStr).optString("effectName");
                String result = new JSONObject(jsonStr).optString("effectResult");
                if(!MDTextUtil.isEmpty(result) && MDConstants.mIWinClose != null){
                    MDConstants.mIWinClose.onWinClose(effect,result);
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * 关闭当前和指定的窗口
     *
     * @param jsonStr
     * @param callbackId
     */
    public void closeWin(String jsonStr, String callbackId) {
        // Closes the window described by the params, passing null to closeWindow when none are
        // given. It then notifies the close listener the same way closeToWin does.
        WindowParam windowClose = null;
        if (!MDTextUtil.isEmpty(jsonStr)) {
            windowClose = MDGsonUtil.getInstance().fromJson(jsonStr, WindowParam.class);
        }
        mdWebview.getMDWindow().closeWindow(windowClose);
        try{
            if(!MDTextUtil.isEmpty(jsonStr)){
                String effect = new JSONObject(jsonStr).optString("effectName");
                String result = new JSONObject(jsonStr).optString("effectResult");
                if(!MDTextUtil.isEmpty(result) && MDConstants.mIWinClose != null){
                    MDConstants.mIWinClose.onWinClose(effect,result);
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * 设置窗口的属性
     *
     * @param jsonStr
     * @param callbackId
     */
    public void setWinAttr(String jsonStr, String callbackId) {
        // Empty params do nothing. Otherwise the whole JSON object is passed to the window, and
        // malformed JSON is only logged.
        if (!MDTextUtil.isEmpty(jsonStr)) {
            try {
                mdWebview.getMDWindow().setWinAttr(new JSONObject(jsonStr));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Validates name and url like openWin, fills in the default frame background colour when none
     * is given, serialises pageParam and resolves the url against the calling page before the
     * window opens the frame.
     */
    public void openFrame(String jsonStr, String callbackId) {
        if (!MDTextUtil.isEmpty(jsonStr)) {
            WindowParam windowParam = MDGsonUtil.getInstance().fromJson(jsonStr, WindowParam.class);
            if (MDTextUtil.isEmpty(windowParam.name) || MDTextUtil.isEmpty(windowParam.url)) {
                Logger.log("", 2, "name或者url为空", 0);
                return;
            }
            if (MDTextUtil.isEmpty(windowParam.bgColor)) {
                windowParam.bgColor = MDConstants.FRAME_BACKGROUNDCOLOR;
            }
            if (windowParam.pageParam != null) {
                windowParam.mdpageParams = windowParam.pageParam.toString();
            }
            windowParam.realUrl = MDWebPathUtil.getUrlNativePath(mContext, windowParam.url, mdWebview.getUrl());
            mdWebview.getMDWindow().openFrame(mdWebview.getMdModleManager(), windowParam);
        }
    }

    /**
     * Hands the window both the typed WindowParam and the raw JSON object built from the same
     * params.
     */
    public void setFrameAttr(String jsonStr, String callbackId) {
        if (!MDTextUtil.isEmpty(jsonStr)) {
            WindowParam windowParam = MDGsonUtil.getInstance().fromJson(jsonStr, WindowParam.class);
            if (windowParam.pageParam != null) {
                windowParam.mdpageParams = windowParam.pageParam.toString();
            }
            try {
                JSONObject jsonObject = new JSONObject(jsonStr);
                mdWebview.getMDWindow().setFrameAttr(windowParam, jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * The callbackId goes to the window along with the animation, so completion is reported from
     * there.
     */
    public void doFrameAnimation(String jsonStr, String callbackId) {
        if (!MDTextUtil.isEmpty(jsonStr)) {
            FrameAnimation animation = MDGsonUtil.getInstance().fromJson(jsonStr, FrameAnimation.class);
            mdWebview.getMDWindow().doFrameAnimation(animation, callbackId);
        }
    }

    /**
     * from is required, and to is optional and may reach the window as null. Missing params or a
     * missing from does nothing.
     */
    public void bringFrameToFront(String jsonStr, String callbackId) {
        if (MDTextUtil.isEmpty(jsonStr)) {
            return;
        }
        Map<String, String> paramsMap = MDGsonUtil.jsonToMap(jsonStr);
        String from = paramsMap.get("from");
        if (MDTextUtil.isEmpty(from)) {
            return;
        }
        String to = paramsMap.get("to");
        mdWebview.getMDWindow().bringFrameToFront(from, to);
    }

    /**
     * Same rules as bringFrameToFront: from is required and to may be null.
     */
    public void sendFrameToBack(String jsonStr, String callbackId) {
        if (MDTextUtil.isEmpty(jsonStr)) {
            return;
        }
        Map<String, String> paramsMap = MDGsonUtil.jsonToMap(jsonStr);
        String from = paramsMap.get("from");
        if (MDTextUtil.isEmpty(from)) {
            return;
        }
        String to = paramsMap.get("to");
        mdWebview.getMDWindow().sendFrameToBack(from, to);
    }

    /**
     * With no params, the frame hosting this webview closes itself. Params without a name do
     * nothing.
     */
    public void closeFrame(String jsonStr, String callbackId) {
        String name;
        if (MDTextUtil.isEmpty(jsonStr)) {
            name = mdWebview.getName();
        } else {
            Map<String, String> paramsMap = MDGsonUtil.jsonToMap(jsonStr);
            name = paramsMap.get("name");
            if (MDTextUtil.isEmpty(name)) {
                return;
            }
        }
        mdWebview.getMDWindow().closeFrame(name);
    }

    /**
     * Resolves the url and serialises pageParam for every child frame as well as for the group
     * itself. It then opens the group under the calling window's name, with callbackId for its
     * reports.
     */
    public void openFrameGroup(String jsonStr, String callbackId) {
        if (!MDTextUtil.isEmpty(jsonStr)) {
            WindowParam windowParam = MDGsonUtil.getInstance().fromJson(jsonStr, WindowParam.class);
            if (windowParam.pageParam != null) {
                windowParam.mdpageParams = windowParam.pageParam.toString();
            }
            if (windowParam != null && windowParam.frames != null) {
                for (WindowParam param : windowParam.frames) {
                    param.realUrl = MDWebPathUtil.getUrlNativePath(mContext, param.url, mdWebview.getUrl());
                    if (param.pageParam != null) {
                        param.mdpageParams = param.pageParam.toString();
                    }
                }
            }
            mdWebview.getMDWindow().openFrameGroup(mdWebview, windowParam, mdWebview.getName(), callbackId);
        }
    }

    /**
     * Needs a non-empty name; otherwise nothing closes.
     */
    public void closeFrameGroup(String jsonStr, String callbackId) {
        if (!MDTextUtil.isEmpty(jsonStr)) {
            Map<String, String> paramsMap = MDGsonUtil.jsonToMap(jsonStr);
            String name = paramsMap.get("name");
            if (MDTextUtil.isEmpty(name)) {
                return;
            }
            mdWebview.getMDWindow().closeFrameGroup(name);
        }
    }

    /**
     * This method and setFrameGroupAttr both pass the parsed WindowParam straight to the window
     * and ignore empty params.
     */
    public void setFrameGroupIndex(String jsonStr, String callbackId) {
        if (!MDTextUtil.isEmpty(jsonStr)) {
            WindowParam windowParam = MDGsonUtil.getInstance().fromJson(jsonStr, WindowParam.class);
            mdWebview.getMDWindow().setFrameGroupIndex(windowParam);
        }
    }

    public void setFrameGroupAttr(String jsonStr, String callbackId) {
        if (!MDTextUtil.isEmpty(jsonStr)) {
            WindowParam windowParam = MDGsonUtil.getInstance().fromJson(jsonStr, WindowParam.class);
            mdWebview.getMDWindow().setFrameGroupAttr(windowParam);
        }
    }

    public void removeLaunchView(String jsonStr, String callbackId) {
        // Only receivers registered with LocalBroadcastManager in this process for
        // "com.pelronor.manualclose" see this broadcast.
        LocalBroadcastManager localManager = LocalBroadcastManager.getInstance(mContext);
        Intent intent = new Intent("com.pelronor.manualclose");
        localManager.sendBroadcast(intent);
    }

    /**
     * Starts platform method tracing into a trace file at a fixed external path; stopMethodTracing
     * ends the trace and writes it.
     */
    public void startMethodTracing(String jsonStr, String callbackId) {
        Debug.startMethodTracing("/mnt/sdcard/test");
    }

    public void stopMethodTracing(String jsonStr, String callbackId) {
        Debug.stopMethodTracing();
    }

    /**
     * Runs script in another window or frame. The script and at least one of name or frameName are
     * required; a call missing them does nothing.
     */
    public void execScript(String jsonStr, String callbackId) {
        if (!MDTextUtil.isEmpty(jsonStr)) {
            Map<String, String> paramsMap = MDGsonUtil.jsonToMap(jsonStr);
            String script = paramsMap.get("script");
            if (MDTextUtil.isEmpty(script)) {
                return;
            }
            String name = paramsMap.get("name");
            String frameName = paramsMap.get("frameName");
            if (!MDTextUtil.isEmpty(name) || !MDTextUtil.isEmpty(frameName)) {
                mdWebview.getMDWindow().execScript(name, frameName, script);
            }

        }
    }

    /**
     * Registers callbackId for a named event on this webview after any event-specific setup. Names
     * not handled below are still registered.
     */
    public void addEventListener(String jsonStr, String callbackId) {
        if (MDTextUtil.isEmpty(jsonStr)) {
            return;
        }
        Map<String, String> paramsMap = MDGsonUtil.jsonToMap(jsonStr);
        String name = paramsMap.get("name");
        if (MDTextUtil.isEmpty(name)) {
            return;
        }
        // Scroll thresholds live in global MDConstants fields, so the last registration from any
        // webview sets the value. A missing extra resets it to 0, an extra of {"threshold":50}
        // sets 50, and malformed extra keeps the old value.
        if (name.equals("scrolltotop")) {
            String extra = paramsMap.get("extra");
            if (MDTextUtil.isEmpty(extra)) {
                MDConstants.THRESHOLDTOP = 0;
            } else {
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(extra);
                    MDConstants.THRESHOLDTOP = jsonObject.optInt("threshold");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (name.equals("scrolltobottom")) {
            String extra = paramsMap.get("extra");
            if (MDTextUtil.isEmpty(extra)) {
                MDConstants.THRESHOLDBOTTOM = 0;
            } else {
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(extra);
                    MDConstants.THRESHOLDBOTTOM = jsonObject.optInt("threshold");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (name.equals("keyboardshow") || name.equals("keyboardhide")) {
            // Keyboard events need the layout helper installed on the host; the cast means the
            // context must be an Activity.
            AndroidWorkaround.assistActivity((Activity) mContext);
        }
        mdWebview.addEvent(name, callbackId);
    }

    /**
     * Reports {"code":0} when the webview accepted focus and {"code":-1} when it did not.
     */
    public void getFocus(String jsonStr, String callbackId) {
        JSONObject jsonObject = new JSONObject();
        boolean result = mdWebview.requestFocus();
        try {
            jsonObject.put("code", result ? 0 : -1);
            this.excuteCallback(callbackId, jsonObject.toString(), null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendEvent(String jsonPram, String callbackId) {
        if (MDTextUtil.isEmpty(jsonPram)) {
            return;
        }
        Map<String, String> paramsMap = MDGsonUtil.jsonToMap(jsonPram);
        String name = paramsMap.get("name");
        if (MDTextUtil.isEmpty(name)) {
            return;
        }
        // Names in MDConstants.SYSTEMEVENTES are dropped here, so pages cannot raise them. With a
        // window, the event goes through its dispatcher; without one, it is offered to every
        // registered webview, each told which webview sent it.
        if (MDConstants.SYSTEMEVENTES.contains(name)) {
            return;
        }
        String extra = paramsMap.get("extra");
        if (null != mdWebview) {
            if (null != mdWebview.getMDWindow()) {
                mdWebview.getMDWindow().dispatchEvnets(name, extra);
            } else {
                for (MDWebview webview : MDConstants.webviewList) {
                    webview.dispatchEvent(name, extra, mdWebview);
                }
            }

        }
    }

    /**
     * Removes the named event from this webview. Empty params or an empty name do nothing.
     */
    public void removeEventListener(String jsonStr, String callbackId) {
        if (MDTextUtil.isEmpty(jsonStr)) {
            return;
        }
        Map<String, String> paramsMap = MDGsonUtil.jsonToMap(jsonStr);
        String name = paramsMap.get("name");
        if (MDTextUtil.isEmpty(name)) {
            return;
        }
        mdWebview.removeEvent(name);
    }

    /**
     * Without a name it lists this webview's listeners; with one, it asks the window about that
     * window or frameName. With no callbackId the list is returned directly; otherwise it goes to
     * the callback and null is returned.
     */
    public String getEventList(String jsonStr, String callbackId) {
        Map<String, String> paramsMap = MDGsonUtil.jsonToMap(jsonStr);
        String name = paramsMap.get("name");
        String str = "";
        if (MDTextUtil.isEmpty(name)) {
            str = mdWebview.getEventListeners();
        } else {
            String frameName = paramsMap.get("frameName");
            str = mdWebview.getMDWindow().getEventsLisener(name, frameName);
        }
        if (TextUtils.isEmpty(callbackId)) {
            return str;
        } else {
            this.excuteCallback(callbackId, str, null);
        }
        return null;
    }

    /**
     * 收到广播后注销已登记的启动接收器，并重新打开小程序
     */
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
            // Only a receiver built with restart true acts. It first unregisters and forgets the
            // receiver stored under ACTION_START_NEW so that receiver cannot fire again, then
            // reopens through openMApp. The cast means the context must be an MDMainActivity.
            if (restart) {
                LocalBroadcastManager localManager = LocalBroadcastManager.getInstance(mContext.getApplicationContext());
                if (((MDMainActivity) mContext).broadcastReceiverMap.containsKey(ACTION_START_NEW)) {
                    localManager.unregisterReceiver(((MDMainActivity) mContext).broadcastReceiverMap.get(ACTION_START_NEW).getReceiver());
                    ((MDMainActivity) mContext).broadcastReceiverMap.remove(ACTION_START_NEW);
                }
                openMApp(appId, appParams);
            }
        }
    }

    /**
     * Same action string as ACTION_RESTART. openMobActivity registers MobStartReceiver for it and
     * also uses it as the map key.
     */
    public static final String RESTART_ACTION = "com.pelronor.micro.restart";

    @Override
    public String callNative(String face_name, String params, String callbackId) {
        return NativeMethodDispatcher.callNative(this, face_name, params, callbackId);
    }

    @Override
    public int threadModel(String face_name) {
        return NativeMethodDispatcher.threadModel(face_name);
    }

    /**
     * Pairs a device id with a code for where it came from, as getDeviceIdInfo assigns them: 1
     * OAID, 2 Android ID, 3 Build.SERIAL, 4 Widevine id, 5 DeviceID.getUniqueID, 6 random UUID.
     * createDeviceId puts the code in front of the final id.
     */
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
     * Empty params ask this webview; params with a name ask the window about that window. The
     * callback gets {"status":true} or {"status":false}, and malformed JSON answers false.
     */
    public void canGoBack(String params, String cbId) {
        boolean status = false;
        if (MDTextUtil.isEmpty(params)) {
            status = mdWebview.canGoBack();
        } else {
            try {
                JSONObject jsonObject = new JSONObject(params);
                String win_name = jsonObject.optString("name");
                status = mdWebview.getMDWindow().canGoBack(win_name);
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
     * Goes back in this webview, or in the named window when params are given. No callback is
     * sent.
     */
    public void goBack(String params, String cbId) {
        if (MDTextUtil.isEmpty(params)) {
            mdWebview.goBack();
        } else {
            try {
                JSONObject jsonObject = new JSONObject(params);
                String win_name = jsonObject.optString("name");
                mdWebview.getMDWindow().goBack(win_name, mdWebview);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Mirrors canGoBack for the forward direction and answers {"status":...} the same way.
     */
    public void canGoForward(String params, String cbId) {
        boolean status = false;
        if (MDTextUtil.isEmpty(params)) {
            status = mdWebview.canGoForward();
        } else {
            try {
                JSONObject jsonObject = new JSONObject(params);
                String win_name = jsonObject.optString("name");
                status = mdWebview.getMDWindow().canGoForward(win_name);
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
     * Mirrors goBack for the forward direction, with no callback.
     */
    public void goForward(String params, String cbId) {
        if (MDTextUtil.isEmpty(params)) {
            mdWebview.goForward();
        } else {
            try {
                JSONObject jsonObject = new JSONObject(params);
                String win_name = jsonObject.optString("name");
                mdWebview.getMDWindow().goForward(win_name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 打开微应用
     *
     * @param params
     * @param cbId
     */
    public void openMApp(String params, String cbId) {
        // The engine is initialised and the micro-app public key set before loading, because
        // loadAndOpenApp may verify a package with that key. Empty params do nothing.
        if (MDTextUtil.isEmpty(params)) return;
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
        // The identification extra comes from getDeviceId, which returns the cached id. On its
        // permission path that cache may still be empty when this intent is built, because that
        // path fills it later.
        intent.putExtra("identification", getDeviceId(params, cbId));
        intent.putExtra("paramsWhat", JSON.toJSONString(widgetParams));
        intent.putExtra("isShowSplashActivity", false);
        // Without an animation object, the page slides up from the bottom. A type of null or
        // "none" starts with the default transition. Any other type picks an enter animation from
        // subType, where an unknown or missing subType also slides up. Both custom cases fade the
        // old activity out.
        if (widgetParams.animation != null) {//动画
            WindowAnimation animation = widgetParams.animation;
            if (animation.getType() == null || animation.getType().equals("none")) {
                ActivityUtils.startActivity(intent);
            } else {
                int action_in = R.anim.down;
                switch (animation.getSubType() == null ? "" : animation.getSubType()) {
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
            if (!((MDMainActivity) mContext).broadcastReceiverMap.containsKey(RESTART_ACTION)) {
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
            // The identification and paramsWhat of the broadcast are forwarded unchanged, so
            // whoever sends RESTART_ACTION decides what reopens.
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
        // Finds the app's resource folder by identifier, or by alias when identifier is empty;
        // with neither, it returns and nothing opens. If the folder already exists, the app opens
        // at once. Otherwise the matching package from the micro-app config is first unpacked into
        // the folder under a subfolder named by its version.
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
        if (!destFolder.exists()) {
            try {
                String configInfo = MDModlueUtil.getMicAppConfigInfo(mContext);
                // Without a micro-app config nothing can be unpacked, so MobActivity opens
                // directly.
                if (TextUtils.isEmpty(configInfo)) {
                    openMobActivity(params, cbId, widgetParams);
                    return;
                }
                JSONObject pathObj = new JSONObject(configInfo);
                boolean isHasLoadIdentifier = false;
                // Without an "apps" array nothing opens. Each entry is matched on the same key
                // that picked the folder, so an alias request compares the entries' "alias"
                // fields.
                if (pathObj.has("apps")) {
                    JSONArray jsonArray = pathObj.getJSONArray("apps");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String identifierKeyForApp = jsonObject.optString(identifierKey);
                        if (identifierKeyForApp.equals(identifier)) {
                            String path = jsonObject.optString("path");
                            String version = jsonObject.optString("version");
                            boolean verify = jsonObject.optBoolean("verify");
                            String realFilePath = MDModlueUtil.getRealFilePath(path, mContext);
                            final String finalDestPath = destPath;
                            // Three sources are possible. PATH_MODULE unzips from the bundled
                            // assets under widget/ and PATH_LOADER from a file on disk, both
                            // synchronously. Otherwise MicroApplication unzips asynchronously,
                            // after a signature check with the public key when the entry sets
                            // verify. A failed unzip or check shows the missing-resource dialog.
                            if (MDConstants.PATH_MODULE) {
                                final InputStream zip = mContext.getAssets().open("widget" + File.separator + realFilePath);
                                boolean isSuccess = new DefaultZip().unzip(zip, finalDestPath + File.separator + version);
                                zip.close();
                                if (!isSuccess) {
                                    showMissingResourceDialog(((Activity) mContext));
                                    return;
                                }
                                openMobActivity(params, cbId, widgetParams);
                            } else if (MDConstants.PATH_LOADER) {
                                File file = new File(realFilePath);
                                // When the package file is missing, nothing is unpacked and
                                // nothing opens for this entry.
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
                                        app.verify(MDModlueUtil.getMicroAppPublicKey(mContext), file.getAbsolutePath(), new com.pelronor.microapplication.MicroApplication.ResultCallback() {
                                            @Override
                                            public void onStart() {
                                            }

                                            @Override
                                            public void onUpdating(int progress, Object o) {

                                            }

                                            @Override
                                            public void onSuccess() {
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
                                }
                            }
                            // Set for any match, whatever the branch did, so the fallback open
                            // below runs only when no entry matched.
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

    /**
     * The builder is prepared on the caller's thread and shown through runOnUiThread, which is why
     * the verify and unzip callbacks can call this directly.
     */
    public void showMissingResourceDialog(Activity activity) {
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

	/**
	 * Returns the cached id at once when present. If OAID is unsupported, it asks for phone-state
	 * access (only from an Activity) and, once granted, tries DeviceID.getUniqueID, then the
	 * Android ID, then a GUID. The first non-empty one is cached and answered with code 0, or code
	 * -2 is sent when all are empty. If OAID is supported, it caches getClientIdMD5 and returns it
	 * without any callback.
	 */
	public String getDeviceId(String data, final String callbackId) {

		if (!TextUtils.isEmpty(deviceIdCache.get())) {

			return deviceIdCache.get();

		}else if (!DeviceID.supportedOAID(mContext)) {
			MDModlueUtil.log("不支持OAID，须自行生成GUID");

			final TelephonyManager tm = (TelephonyManager) mContext
					.getSystemService(Context.TELEPHONY_SERVICE);

			if (mContext instanceof Activity) {
				setPermiss(new String[]{"android.permission.READ_PHONE_STATE"}, new PermissionUtils.OnPermissionListener() {
					@Override
					@SuppressLint("MissingPermission")
					public void onPermissionGranted() {

						String guid = DeviceID.getUniqueID(mContext);
						if (!TextUtils.isEmpty(guid)) {
							deviceIdCache.set(guid);
							handleCallback(buildResult(0, "获取getDeviceId", guid), callbackId);
							return;
						}else {
							guid = DeviceID.getAndroidID(mContext);
							if (!MDTextUtil.isEmpty(guid)) {
								deviceIdCache.set(guid);
								handleCallback(buildResult(0, "获取androidID", guid), callbackId);
								return;
							}else {

								guid = DeviceID.getGUID(mContext);
								if (!MDTextUtil.isEmpty(guid)) {
									deviceIdCache.set(guid);
									handleCallback(buildResult(0, "获取GUID", guid), callbackId);
									return;
								}else {
									handleCallback(buildResult(-2, "设备唯一码获取失败", ""), callbackId);
									return;
								}
							}
						}

					}

					@Override
					public void onPermissionDenied(String[] deniedPermissions) {
						showPermissionDialog("电话权限","");
					}
				});

			}

		}else {
			deviceIdCache.set(DeviceID.getClientIdMD5());
		}



		// On the permission path this return can run before the grant, so the caller may get an
		// empty value while the real id arrives through callbackId.
		return deviceIdCache.get();
	}


    /**
     * Builds {"code":..,"msg":..} and adds "result" only when it is non-empty. For example,
     * buildResult(-3, "x", "") gives {"code":-3,"msg":"x"}, while a non-empty result is added as a
     * string field.
     */
    private String buildResult(int code, String msg, String result) {
        JSONObject object = new JSONObject();
        try {
            object.put("code", code);
            object.put("msg", msg);
            if (!MDTextUtil.isEmpty(result)) {
                object.put("result", result);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }

	//保存并拉取云端图片
	public void saveSplash(final String json,final String callbackId){
		// After storage permission, each object in the "data" array becomes a SplashEntity and the
		// list is downloaded; {"code":0} is sent when the downloader reports. Empty params or an
		// empty array return without a callback.
		requestStoragePermission(new IPermission() {
				@Override
				public void onPermissionGranted() {
					try {
						if (MDTextUtil.isEmpty(json)) {
							MDModlueUtil.log("参数不能为空");
							return;
						}
						JSONObject jsonObject = new JSONObject(json);
						JSONArray data = jsonObject.optJSONArray("data");
						if(data.length()<1){
							return;
						}
						ArrayList<SplashEntity> list = new ArrayList<>();
						for(int i = 0;i<data.length();i++){
							JSONObject obj = data.optJSONObject(i);
							SplashEntity splashEntiry = MDGsonUtil.getInstance().fromJson(obj.toString(),SplashEntity.class);
							list.add(splashEntiry);
						}
						try {
							SplashDownloadUtil.downloadSplashImg(JSBridge.this.mContext,list,new SplashDownloadUtil.DownloadResultCallback() {
								@Override public void onResult(boolean result) {
									JSONObject obj = new JSONObject();
									try {
										obj.put("code",0);
										excuteCallback(callbackId,obj.toString(),null);
									}catch (JSONException e){
										e.printStackTrace();
									}
								}
							});
						} catch (NoSuchAlgorithmException e) {
							e.printStackTrace();
						}

					}catch (JSONException e){
						e.printStackTrace();
					}
				}
			});
	}

	/**
	 * Answers only from an MDMainActivity that has a micro-app config. It reads android.channel,
	 * url and update from that config, and update false answers -3. Otherwise version, channel and
	 * ticket go to runMicroAppUpdate, whose code and msg are passed on; cancelling answers -4.
	 * Missing config keys end in the JSON catch with no answer.
	 */
	public void checkGrayUpdate(String json, String callbackId) {
		if (MDTextUtil.isEmpty(json)) {
			String result = buildResult(-1, "参数不能为空", "");
			handleCallback(result, callbackId);
			return;
		}
		try {
			JSONObject jsonObject = new JSONObject(json);
			String ticket = jsonObject.optString("ticket");
			if (mContext instanceof MDMainActivity) {
				String mAppConfigInfo = MDModlueUtil.getMicAppConfigInfo(mContext);
				ConfigInfo configInfo = MDConfigLoad.loadConfigInfo(mContext.getApplicationContext());
				Map<String, String> params = new HashMap<>();
				if (!MDTextUtil.isEmpty(mAppConfigInfo)) {
					JSONObject json2 = new JSONObject(mAppConfigInfo);
					String channel = json2.getJSONObject("android").getString("channel");
					String url = json2.getString("url"); // 远程灰度升级地址
					boolean update = json2.getBoolean("update");
					// 获取应用版本号
					String appVersion = MDResourcesUtil.getPackageVersion();
					// A version in the loaded app config overrides the package version, so that
					// version is the one sent with the update request.
					if (null != configInfo && configInfo.appInfo != null) appVersion = configInfo.appInfo.version;

					if (update) {
						params.put("version", appVersion);
						params.put("channel", channel);
						params.put("ticket", ticket);
						if (mContext instanceof MDMainActivity) {
							((MDMainActivity) mContext).runMicroAppUpdate(url, params, new MicroAppUpdateListener() {
								@Override
								public void onUpdateResult(int code, String msg, String source) {
									String result = buildResult(code,msg,"");
									handleCallback(result, callbackId);
								}

								@Override
								public void onUpdateCancelled() {
									String result = buildResult(-4, "更新已取消", "");
									handleCallback(result, callbackId);
								}

								@Override
								public Activity getHostActivity() {
									return (MDMainActivity) mContext;
								}
							});
						}

					} else {
						String result = buildResult(-3, "config中更新未开启", "");
						handleCallback(result, callbackId);
					}
				}
			}
		}catch (JSONException e){
			e.printStackTrace();
		}
	}

	/**
	 * Reads ticket and lets MDMainActivity run its own widget update check. No callback is sent
	 * from here.
	 */
	public void checkMainWidgetUpdate(String json, String callbackId) {
		if (mContext instanceof MDMainActivity) {
			try {
				JSONObject jsonObject = new JSONObject(json);
				String ticket = jsonObject.optString("ticket");
				((MDMainActivity) mContext).checkWidgetUpdate(ticket);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}


    /**
     * 关闭MApp
     */
    public void closeMApp(String params, String callbackId) {
        // Only a MobActivity on top is finished and popped from the stack; any other top activity
        // is left alone.
        Activity activity = MDApplication.getStack().getTopActivity();
        if (activity instanceof MobActivity) {
            activity.finish();
            MDApplication.getStack().removeTopActivity();
        }
    }


    /**
     * 显示 Toast
     */
    public void toast(String params, String callbackFunc) {
        // Unparseable params are logged, and ToastUtil receives null, as it does for empty params.
        UIToastParam toastParam = null;
        if (!MDTextUtil.isEmpty(params)) {
            try {
                toastParam = MDGsonUtil.getInstance().fromJson(params, UIToastParam.class);
            } catch (Exception e) {
                MDModlueUtil.log("参数异常！");
            }
        }
        ToastUtil.show(toastParam);
    }

    /**
     * 显示隐私协议弹框
     */
    public void permissionAlert(String params, final String callbackFunc) {
        // Shows the privacy text in a RequestPermissionDialog on the top activity, or on this
        // context when the top one is missing, finishing or destroyed. The text is Base64 in both
        // sources: msg from the page, otherwise the PRIVACY_CONTENT build value; with neither,
        // nothing is shown. A single entry in buttons renames the ensure button. No callback is
        // sent.
        UIAlertParam param = new UIAlertParam();
        if (!MDTextUtil.isEmpty(params)) {
            param = MDGsonUtil.getInstance().fromJson(params, UIAlertParam.class);
        }
        final Context mTopContext = MDApplication.getStack().getTopActivity();
        Context context = mTopContext;
        if (mTopContext == null || ((Activity) mTopContext).isFinishing() || ((Activity) mTopContext).isDestroyed()) {
            context = mContext;
        }
        RequestPermissionDialog dialog = new RequestPermissionDialog(context);
        String okBtn = "确定";
        if (param.buttons != null && param.buttons.size() == 1) {
            okBtn = param.buttons.get(0);
        }
        String msg;
        if (MDTextUtil.isEmpty(param.msg)) {
            String msgValue = (String) MDBuildConfigUtil.getBuildConfigValue(mContext, "PRIVACY_CONTENT");
            if (MDTextUtil.isEmpty(msgValue)) {
                return;
            }
            msg = new String(Base64.decode(msgValue.getBytes(), Base64.DEFAULT));
        } else {
            msg = new String(Base64.decode(param.msg.getBytes(), Base64.DEFAULT));
        }
        dialog.setDialogTitle(param.title).
                setHideButtons(true).
                enableCancel(param.cancelAble).
                setEnsureText(okBtn).
                setContent(msg).
                setListener(new RequestPermissionDialog.DialogActionListener() {
                    @Override
                    public void onEnsure() {
                        dialog.dismiss();
                    }

                    @Override
                    public void onRefuse() {

                    }

                    @Override
                    public void onGotoSettings() {

                    }
                }).show();
    }

    /**
     * 显示警告对话框
     */
    public void alert(String params, String callbackFunc) {
        UIAlertParam param = null;
        if (!MDTextUtil.isEmpty(params)) {
            param = MDGsonUtil.getInstance().fromJson(params, UIAlertParam.class);
        }
        // Prefers the live top activity as the dialog host and falls back to this context when it
        // is missing, destroyed or finishing. confirm and prompt use the same rule.
        Activity activity = MDApplication.getStack().getTopActivity();
        if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
            mdWebview.getMDWindow().alert(param, mContext);
        } else {
            mdWebview.getMDWindow().alert(param, MDApplication.getStack().getTopActivity());
        }

    }

    /**
     * 显示确认对话框
     */
    public void confirm(String params, final String callbackFunc) {
        UIAlertParam param = null;
        if (!MDTextUtil.isEmpty(params)) {
            param = MDGsonUtil.getInstance().fromJson(params, UIAlertParam.class);
        }
        final Context mTopContext = MDApplication.getStack().getTopActivity();
        Context context = mTopContext;
        if (mTopContext == null || ((Activity) mTopContext).isFinishing() || ((Activity) mTopContext).isDestroyed()) {
            context = mContext;
        }
        // The page receives {"buttonIndex":pos}, with whatever index DialogUtil reports for the
        // pressed button.
        mdWebview.getMDWindow().confirm(param, context, new DialogUtil.OnButtonClickListener() {
            @Override
            public void onClick(int pos) {
                CallbackInfo callbackInfo = new CallbackInfo();
                callbackInfo.callbackId = callbackFunc;
                Map<String, Object> map = new HashMap<>();
                map.put("buttonIndex", pos);
                callbackInfo.data = MDGsonUtil.getInstance().toJson(map);
                mdWebview.excuteCallback(callbackInfo);
            }
        });
    }

    /**
     * 显示提示文本框对话框
     */
    public void prompt(String params, final String callbackFunc) {
        UIPromptParam param = null;
        // The watcher below keeps this buffer equal to the field's text, so a click reports the
        // latest input. Typing "ab" and pressing the button reported as 1 sends
        // {"buttonIndex":1,"text":"ab"}.
        final StringBuffer text = new StringBuffer();
        if (!MDTextUtil.isEmpty(params)) {
            param = MDGsonUtil.getInstance().fromJson(params, UIPromptParam.class);
        }
        final Context mTopContext = MDApplication.getStack().getTopActivity();
        Context context = mTopContext;
        if (mTopContext == null || ((Activity) mTopContext).isFinishing() || ((Activity) mTopContext).isDestroyed()) {
            context = mContext;
        }
        mdWebview.getMDWindow().prompt(param, context, new DialogUtil.OnButtonClickListener() {
            @Override
            public void onClick(int pos) {
                CallbackInfo callbackInfo = new CallbackInfo();
                callbackInfo.callbackId = callbackFunc;
                Map<String, Object> map = new HashMap<>();
                map.put("buttonIndex", pos);
                map.put("text", text.toString());
                callbackInfo.data = MDGsonUtil.getInstance().toJson(map);
                mdWebview.excuteCallback(callbackInfo);
            }
        }, new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                text.delete(0, text.length());
                text.append(editable.toString());
            }
        });

    }

    /**
     * 显示从底部弹出的选择框
     */
    public void actionSheet(String params, final String callbackFunc) {
        // Nothing shows when params are empty or when the sheet would have no title, buttons,
        // cancel entry or destructive entry. The context must be a FragmentActivity.
        if (!MDTextUtil.isEmpty(params)) {
            actionSheetParam = MDGsonUtil.getInstance().fromJson(params, UIActionSheetParam.class);
            if (actionSheetParam.buttons == null
                    && actionSheetParam.cancelTitle == null
                    && actionSheetParam.destructiveTitle == null
                    && actionSheetParam.title == null) {
                return;
            }
            ActionSheet.createBuilder(((FragmentActivity) mContext).getSupportFragmentManager())
                    .setContext(mContext)
                    .setTitle(actionSheetParam.title)
                    .setDestructiveTitle(actionSheetParam.destructiveTitle)
                    .setCancelTitle(actionSheetParam.cancelTitle)
                    .setTag(mContext.getClass().getSimpleName())
                    .setButtons(actionSheetParam.buttons)
                    .setCancelListener(new ActionSheet.OnCancelListener() {
                        //点击取消选项时回调
                        @Override
                        public void onCancel() {
                            CallbackInfo callbackInfo = new CallbackInfo();
                            callbackInfo.callbackId = callbackFunc;
                            Map<String, Object> map = new HashMap<>();
                            map.put("cancelClicked", true);
                            map.put("destructiveClicked", false);
                            map.put("buttonIndex", 0);
                            callbackInfo.data = MDGsonUtil.getInstance().toJson(map);
                            excuteCallback(callbackInfo);
                        }
                    }).setDestructiveListener(new ActionSheet.OnDestructiveListener() {
                @Override
                public void onDestructive() {
                    CallbackInfo callbackInfo = new CallbackInfo();
                    callbackInfo.callbackId = callbackFunc;
                    Map<String, Object> map = new HashMap<>();
                    map.put("cancelClicked", false);
                    map.put("destructiveClicked", true);
                    map.put("buttonIndex", 0);
                    callbackInfo.data = MDGsonUtil.getInstance().toJson(map);
                    excuteCallback(callbackInfo);
                }
            }).setItemClickListener(new ActionSheet.OnItemClickListener() {
                // Buttons count from 1 because index 0 is used by both the cancel and destructive
                // replies. The first button (pos 0) answers buttonIndex 1 with both flags false.
                @Override
                public void onItemClick(int pos) {
                    CallbackInfo callbackInfo = new CallbackInfo();
                    callbackInfo.callbackId = callbackFunc;
                    Map<String, Object> map = new HashMap<>();
                    map.put("cancelClicked", false);
                    map.put("destructiveClicked", false);
                    map.put("buttonIndex", pos + 1);
                    callbackInfo.data = MDGsonUtil.getInstance().toJson(map);
                    excuteCallback(callbackInfo);
                }
            }).show();
        }
    }

    /**
     * 显示模态进度条
     */
    public void showProgress(String params, String callbackFunc) {
        // The defaults are "加载中..." as the text and modal true; a modal dialog cannot be dismissed
        // by touching outside or pressing back. A call while a dialog is already showing is
        // ignored, even with different text, and nothing is shown if the activity is finishing.
        try {
            JSONObject jsonObject = new JSONObject(params);
            String content = jsonObject.optString("content", "加载中...");
            boolean modal = jsonObject.optBoolean("modal", true);
            if (progressDialog != null && progressDialog.isShowing()) {
                return;
            }
            progressDialog = DialogUtil.createProgressDialog(mContext);
            progressDialog.setCanceledOnTouchOutside(!modal);
            progressDialog.setMessage(content);
            progressDialog.setCancelable(!modal);
            if (!((Activity) mContext).isFinishing()) {
                progressDialog.show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 隐藏模态进度条
     */
    public void hideProgress(String params, String callbackFunc) {

        // Does nothing when no dialog was created or it is already hidden.
        if (progressDialog == null || !progressDialog.isShowing()) {
            return;
        }
        progressDialog.dismiss();
    }

    /**
     * 时间控件
     */
    public void openPicker(String params, final String callbackFunc) {
        UIDatePickerParam param = null;
        if (!MDTextUtil.isEmpty(params)) {
            param = MDGsonUtil.getInstance().fromJson(params, UIDatePickerParam.class);
        }
        // One map serves all three listeners, and each writes all five keys, with null for the
        // parts its picker lacks. The month is turned from the picker's zero-based value into a
        // calendar month, so picking March (2) sends 3.
        final Map result = new HashMap();
        DialogUtil.showPicker(param, mContext, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                result.put("year", year);
                result.put("month", month + 1);
                result.put("day", dayOfMonth);
                result.put("hour", null);
                result.put("minute", null);
                CallbackInfo info = new CallbackInfo();
                info.callbackId = callbackFunc;
                info.data = MDGsonUtil.getInstance().toJson(result);
                mdWebview.excuteCallback(info);
            }
        }, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                result.put("year", null);
                result.put("month", null);
                result.put("day", null);
                result.put("hour", hourOfDay);
                result.put("minute", minute);
                CallbackInfo info = new CallbackInfo();
                info.callbackId = callbackFunc;
                info.data = MDGsonUtil.getInstance().toJson(result);
                mdWebview.excuteCallback(info);
            }
        }, new DialogUtil.OnDateTimeSetListener() {
            @Override
            public void onDateTimeSet(int year, int month, int day, int hour, int minute) {
                result.put("year", year);
                result.put("month", month + 1);
                result.put("day", day);
                result.put("hour", hour);
                result.put("minute", minute);
                CallbackInfo info = new CallbackInfo();
                info.callbackId = callbackFunc;
                info.data = MDGsonUtil.getInstance().toJson(result);
                mdWebview.excuteCallback(info);
            }
        });
    }


    public void setBrightness(String params, String cbId) {
        Map<String, Object> result = new ArrayMap<>();
        // The callback carries the brightness read before the change, divided by 255, so a reading
        // of 128 reports about 0.502. The requested "value" is then applied to the activity; a
        // missing value reaches the util as NaN.
        float currentBri = MDBrightnessUtil.getScreenBrightness(mContext);
        result.put("value", currentBri / 255);
        try {
            JSONObject jsonObject = new JSONObject(params);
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
            // Style defaults to light. The first StatusBarLightMode call returns a value that is
            // then passed to whichever mode is applied next.
            JSONObject o = new JSONObject(params);
            String style = o.optString("style", "light");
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
            // The defaults are colour #f0f0f0 and dark status-bar text; ImmersionUtils applies
            // them to this webview's window.
            String statusBarColor = jsonObject.optString("statusBarColor", "#f0f0f0");
            boolean statusBarDarkFont = jsonObject.optBoolean("statusBarDarkFont", true);
            ImmersionUtils.ins().setStatusBar(mdWebview.getMDWindow(), statusBarColor, statusBarDarkFont);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void openKeyboard(String params, String cbId) {
        // Toggles the keyboard only when a view has focus; SHOW_FORCED keeps it open until it is
        // explicitly hidden. The context must be an MDMainActivity.
        if (mContext != null) {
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
        // Hides the keyboard through the focused view's window token; with nothing focused there
        // is nothing to hide.
        if (mContext != null) {
            if (((MDMainActivity) mContext).getCurrentFocus() == null) {

            } else {
                //隐藏键盘
                InputMethodManager m = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                View currentFocusView = ((MDMainActivity) mContext).getCurrentFocus();
                if (m != null && currentFocusView != null) {
                    m.hideSoftInputFromWindow(currentFocusView.getWindowToken(), 0);
                }
            }
        }
    }

    /**
     * Sets the global ISCONTINUERUNJS flag from "isContinusRunJS", spelled as here, defaulting to
     * false when absent.
     */
    public void setWebviewJSStatus(String params, String cbId) {
        if (MDTextUtil.isEmpty(params)) return;
        try {
            JSONObject jsonObject = new JSONObject(params);
            MDConstants.ISCONTINUERUNJS = jsonObject.optBoolean("isContinusRunJS", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    public void hideBar(String param, final String callbackId) {
        // Type defaults to 0 and is interpreted by ImmersionUtils. Malformed JSON is rethrown as a
        // RuntimeException on the calling thread instead of being logged.
        try {
            JSONObject json = new JSONObject(param);
            int type = json.optInt("type", 0);
            ImmersionUtils.ins().hideBar((MDMainActivity) mContext, type);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }


    //接口请求
    public void ajax(String params, final String callbackId) {
        // Empty params or a missing url return without any callback.
        if (MDTextUtil.isEmpty(params)) {
            return;
        }
        final MDRequest req = MDJsonUtil.fromJson(params, MDRequest.class);
        if (MDTextUtil.isEmpty(req.url)) {
            return;
        }
        RequestParam requestParam = MDHttpUtil.createRequestParam(params, mContext);
        final CallbackInfo callbackInfo = new CallbackInfo();
        callbackInfo.callbackId = callbackId;
        // For "instance" requests the url is encoded, but the listed reserved characters stay
        // literal. A space becomes %20 while ?, = and & keep splitting the query.
        if (req.method.equals("instance")) {
            req.url = Uri.encode(req.url, "/?:=&#@+$");
        }
        // One CallbackInfo serves progress, success and failure, so every reply goes to the same
        // callbackId.
        HttpCallback callback = new HttpCallback() {
            @Override
            public void onSuccess(Map<String, Object> headersMap, String body) {
                // The reply is assembled as text. A body starting with { or [ is embedded as raw
                // JSON, an empty body becomes {}, and anything else is escaped into a string. For
                // example, a body of ok gives {"status":1,"body":"ok","headers":{}}; headers are
                // filled only when returnAll is set.
                StringBuilder sb = new StringBuilder();
                sb.append("{");
                try {
                    sb.append("\"status\":").append(1).append(",");
                    sb.append("\"body\":");
                    if (TextUtils.isEmpty(body)) {
                        sb.append("{}");
                    } else if (body.startsWith("{") || body.startsWith("[")) {
                        sb.append(body);
                    } else {
                        sb.append("\"").append(ScriptUtil.escapeJs(body)).append("\"");
                    }
                    sb.append(",");
                    com.alibaba.fastjson.JSONObject responseHeader = new com.alibaba.fastjson.JSONObject();
                    if (req.returnAll && headersMap != null) {
                        for (Map.Entry<String, Object> item : headersMap.entrySet()) {
                            responseHeader.put(item.getKey(), item.getValue());
                        }
                    }
                    sb.append("\"headers\":").append(responseHeader.toString());
                } catch (com.alibaba.fastjson.JSONException e) {
                    e.printStackTrace();
                }
                sb.append("}");
                callbackInfo.data = sb.toString();
                excuteCallback(callbackInfo);
            }

            @Override
            public void onFailure(int code, String msg) {
                callbackInfo.error = HttpErrorUtil.createError(code, msg);
                excuteCallback(callbackInfo);
            }

            @Override
            public void onProgress(long current, long total) {
                // A zero total is skipped, which also avoids dividing by zero. With report set,
                // 512 of 2048 bytes sends {"status":0,"progress":25}.
                if (total == 0) {
                    return;
                }
                if (req.report) {
                    int progress = (int) (current * 100 / total);
                    com.alibaba.fastjson.JSONObject data = new com.alibaba.fastjson.JSONObject();
                    try {
                        data.put("status", 0);
                        data.put("progress", progress);
                    } catch (com.alibaba.fastjson.JSONException e1) {
                        e1.printStackTrace();
                    }
                    callbackInfo.data = data.toString();
                    excuteCallback(callbackInfo);
                }
            }
        };
        Map<String, String> headers = requestParam == null ? null : requestParam.getHeaders();
        Map<String, String> queryParams = requestParam == null ? null : requestParam.getQueryParams();
        Map<String, String> formParams = requestParam == null ? null : requestParam.getFormParams();
        String jsonBody = requestParam == null ? null : requestParam.getJsonBody();
        if (requestParam != null) {
            requestParam.getPostParams();
        }
        // A missing method or GET uses get, and only POST sends the post params and JSON body. A
        // method other than get, post, put, delete or head sends no request and never answers.
        if (MDTextUtil.isEmpty(req.method) || req.method.equalsIgnoreCase("get")) {
            HttpManager.getInstance().get(req.dnsV4First, req.url, headers, queryParams, formParams, req.tag, req.timeout, req.cache, req.ignore_cert, callback);
        } else if (req.method.equalsIgnoreCase("post")) {
            HttpManager.getInstance().post(req.dnsV4First, req.url, headers, queryParams, formParams, requestParam.getPostParams(), jsonBody, req.tag, req.timeout, req.cache, req.ignore_cert, callback);
        } else if (req.method.equalsIgnoreCase("put")) {
            HttpManager.getInstance().put(req.dnsV4First, req.url, headers, queryParams, formParams, req.tag, req.timeout, req.cache, req.ignore_cert, callback);
        } else if (req.method.equalsIgnoreCase("delete")) {
            HttpManager.getInstance().delete(req.dnsV4First, req.url, headers, queryParams, formParams, req.tag, req.timeout, req.cache, req.ignore_cert, callback);
        } else if (req.method.equalsIgnoreCase("head")) {
            HttpManager.getInstance().head(req.dnsV4First, req.url, headers, queryParams, formParams, req.tag, req.timeout, req.cache, req.ignore_cert, callback);
        }

    }

    //取消接口请求
    public void cancelAjax(String params, final String callback) {
        // Cancels requests by the tag they were sent with. Empty params or an empty tag do
        // nothing.
        if (MDTextUtil.isEmpty(params)) {
            return;
        }
        //取出tag
        Map<String, Object> map = MDJsonUtil.jsonToMap(params);
        String tag = (String) map.get("tag");
        if (MDTextUtil.isEmpty(tag)) {
            return;
        }
        HttpManager.getInstance().cancel(tag);
    }

    /**
     * 下载文件
     */
    public void download(String params, final String callbackId) {
        // Runs after storage permission. url and savePath are required; the save path is resolved
        // to a real file and its parent folders are created.
        requestStoragePermission(new IPermission() {
            @Override
            public void onPermissionGranted() {
                if (MDTextUtil.isEmpty(params)) {
                    return;
                }
                final MDDownload downloadFile = MDJsonUtil.fromJson(params, MDDownload.class);
                if (MDTextUtil.isEmpty(downloadFile.url)) {
                    return;
                }
                if (MDTextUtil.isEmpty(downloadFile.savePath)) {
                    return;
                }
                final File file = new File(MDModlueUtil.getRealFilePath(downloadFile.savePath, mContext));
                File saveDir = file.getParentFile();
                if (!saveDir.exists()) {
                    saveDir.mkdirs();
                }
                final CallbackInfo callbackInfo = new CallbackInfo();
                callbackInfo.callbackId = callbackId;
                final com.alibaba.fastjson.JSONObject jsonObject = new com.alibaba.fastjson.JSONObject();
                if (downloadFile.allowUrlEncode) {
                    downloadFile.url = Uri.encode(downloadFile.url, "/?:=&#@+$");
                }
                // state is 0 while loading, 1 on success and 2 on failure. One JSON object is
                // reused, so later replies keep earlier keys such as fileSize.
                HttpCallback callback = new HttpCallback() {


                    @Override
                    public void onFailure(int code, String msg) {
                        jsonObject.put("state", 2); //2代表加载失败，0代表加载中，1代表加载成功
                        callbackInfo.data = jsonObject.toString();
                        excuteCallback(callbackInfo);
                    }

                    @Override
                    public void onProgress(long current, long total) {
                        // Progress needs a known total and report set; 250 of 1000 bytes sends
                        // percent 25. A computed 100 is skipped, so only onSuccess reports
                        // completion.
                        if (total == 0) {
                            return;
                        }
                        if (downloadFile.report) {
                            int progress = (int) (current * 100 / total);
                            if (progress == 100) {
                                return;
                            }
                            try {
                                jsonObject.put("fileSize", total);
                                jsonObject.put("percent", progress);
                                jsonObject.put("state", 0); //2代表加载失败，0代表加载中，1代表加载成功
                                jsonObject.put("savePath", file.toString());
                            } catch (com.alibaba.fastjson.JSONException e1) {
                            }
                            callbackInfo.data = jsonObject.toString();
                            excuteCallback(callbackInfo);
                        }
                    }

                    @Override
                    public void onSuccess(Map<String, Object> headersMap, String body) {
                        jsonObject.put("percent", 100);
                        jsonObject.put("savePath", file.toString());
                        jsonObject.put("state", 1); //2代表加载失败，0代表加载中，1代表加载成功
                        callbackInfo.data = jsonObject.toString();
                        excuteCallback(callbackInfo);
                    }
                };
                // The url is passed twice; cancelDownload later cancels by that same url string.
                HttpManager.getInstance().download(downloadFile.url, file.getParentFile().getAbsolutePath(), file.getName(), downloadFile.url, callback);
            }
        });
    }

    //取消下载加载文件请求
    public void cancelDownload(String params, final String callping) {
        // Cancels a download by its url. Empty params or an empty url do nothing.
        if (MDTextUtil.isEmpty(params)) {
            return;
        }
        Map<String, Object> map = MDJsonUtil.jsonToMap(params);
        String url = (String) map.get("url");
        if (MDTextUtil.isEmpty(url)) {
            return;
        }
        HttpManager.getInstance().cancel(url);
    }

    /**
     * 发送推送消息
     */
    public String sendLocalNotification(String params, String callbackFunc) {
        // Returns "0" for empty params, otherwise whatever LocalNotificationManager.send returns,
        // as a string.
        if (MDTextUtil.isEmpty(params)) {
            return "0";
        }
        return String.valueOf(LocalNotificationManager.getInstance(mContext).send(params, mContext));
    }


    /**
     * 取消推送消息
     */
    public void cancelLocalNotification(String params, String callbackFunc) {
        // Empty params cancel id 0. Otherwise "id" is required; without it getInt throws, the
        // exception is logged and nothing is cancelled.
        if (MDTextUtil.isEmpty(params)) {
            LocalNotificationManager.getInstance(mContext).cancel(0);
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(params);
            int id = jsonObject.getInt("id");
            LocalNotificationManager.getInstance(mContext).cancel(id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * 设置应用图标显示的消息数量
     *
     * @param params
     * @param cbId
     */
    public void setAppIconBadge(String params, String cbId) {
        // The "number" string is parsed as an int and passed to BadgeUtil.
        try {
            JSONObject jsonObject = new JSONObject(params);
            String number = jsonObject.optString("number");
            if (number != null) {
                int num = Integer.parseInt(number);
                BadgeUtil.setBadgeCount(mContext, num);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * Stores into WdgVersionStore. An object value is stored as its JSON text, and an empty or
     * missing string value removes the key and returns "". Otherwise it returns the stored value,
     * or null for empty input or bad JSON. For example, {"key":"k","value":{"a":1}} stores and
     * returns {"a":1}.
     */
    public String setPrefs(String str, final String callbackId) {
        if (MDTextUtil.isEmpty(str)) {
            return null;
        }

        try {
            JSONObject jsonObject = new JSONObject(str);
            int keyType = jsonObject.optInt("keyType");
            String key = jsonObject.optString("key");
            String value;
            JSONObject json = jsonObject.optJSONObject("value");
            if (json != null) {
                value = json.toString();
            } else {
                value = jsonObject.optString("value");
                if (MDTextUtil.isEmpty(value)) {
                    WdgVersionStore.getInstance(mContext).removeString(mContext, key);
                    return "";
                }
            }
            WdgVersionStore.getInstance(mContext).putString(mContext, key, value);
            return value;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Any failure, including bad JSON, is logged and returns null.
     */
    public String getPrefs(String str, final String callbackId) {
        try {
            GetPrefsReq prefsReq = MDJsonUtil.fromJson(str, GetPrefsReq.class);

            return WdgVersionStore.getInstance(mContext).getString(mContext, prefsReq.getKey());
        } catch (Exception e) {
            MDModlueUtil.log("获取存储数据异常----" + e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Empty params or an empty object clear the whole store; otherwise only the given "key" is
     * removed.
     */
    public void removePrefs(String json, final String callbackId) {
        if (MDTextUtil.isEmpty(json)) {
            WdgVersionStore.getInstance(mContext).removeAll(mContext);
        } else {
            Map<String, String> message = MDJsonUtil.jsonToMap(json);
            if (message.size() == 0) {
                WdgVersionStore.getInstance(mContext).removeAll(mContext);
            } else {
                String key = message.get("key");
                WdgVersionStore.getInstance(mContext).removeString(mContext, key);
            }
        }
    }

    /**
     * 设置一个 kv 数据.
     */
    public String setmPrefs(String str, final String callbackId) {
        // Unlike setPrefs, writes to WdgPreferenceManager with the extra true flag and stores an
        // empty value as "" instead of removing the key. Empty input returns "" and bad JSON
        // returns null.
        if (MDTextUtil.isEmpty(str)) {
            return "";
        }

        try {
            JSONObject jsonObject = new JSONObject(str);
            int keyType = jsonObject.optInt("keyType");
            String key = jsonObject.optString("key");
            String value;
            JSONObject json = jsonObject.optJSONObject("value");
            if (json != null) {
                value = json.toString();
            } else {
                value = jsonObject.optString("value");
            }
            WdgPreferenceManager.getInstance(mContext).putString(mContext, key, value, true);
            return value;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 获取一个 kv 数据。
     */
    public String getmPrefs(String str, final String callbackId) {
        // Reads from the same WdgPreferenceManager store, with the same flag, as setmPrefs. Unlike
        // getPrefs, parse errors are not caught here.
        GetPrefsReq prefsReq = MDJsonUtil.fromJson(str, GetPrefsReq.class);

        return WdgPreferenceManager.getInstance(mContext).getString(mContext, prefsReq.getKey(), true);
    }

    /**
     * 删除本地存储的一个或所有 KV 数据，传空时删除所有数据。
     */
    public void removemPrefs(String json, final String callbackId) {
        // Same clearing rules as removePrefs, applied to the WdgPreferenceManager store.
        if (MDTextUtil.isEmpty(json)) {
            WdgPreferenceManager.getInstance(mContext).removeAll(mContext, true);
        } else {
            Map<String, String> message = MDJsonUtil.jsonToMap(json);
            if (message.size() == 0) {
                WdgPreferenceManager.getInstance(mContext).removeAll(mContext, true);
            } else {
                String key = message.get("key");
                WdgPreferenceManager.getInstance(mContext).removeString(mContext, key, true);
            }
        }
    }

    public void openDatabaseAsyn(final String json, final String callbackId) {
        // Requires a callbackId because the answer comes only after storage permission. An open
        // failure answers code -1 with a message; bad JSON answers {"status":false}.
        if (TextUtils.isEmpty(callbackId)) {
            MDModlueUtil.log("当前 api 不支持同步数据返回");
            return;
        }

        requestStoragePermission(new IPermission() {
            @Override
            public void onPermissionGranted() {
                boolean status = false;
                try {
                    status = dbControl.openDatabase(mContext, json);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (SqliteDBControl.DataBaseOpenFailException e) {
                    e.printStackTrace();
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("code", -1);
                        jsonObject.put("msg", "缺少数据库访问权限，请检查存储权限或尝试更换数据库位置");
                        excuteCallback(callbackId, jsonObject.toString(), null);
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                    return;
                }
                Map<String, Boolean> resMap = new HashMap<>();
                resMap.put("status", status);
                String res = MDGsonUtil.getInstance().toJson(resMap);
                CallbackInfo callbackInfo = new CallbackInfo();
                callbackInfo.callbackId = callbackId;
                callbackInfo.data = res;
                mdWebview.excuteCallback(callbackInfo);
            }
        });
    }

    /**
     * Synchronous form, without a permission request. A DataBaseOpenFailException answers code -10
     * to the callback and also returns "-10". Otherwise {"status":...} is returned when there is
     * no callbackId, or sent to it with null returned.
     */
    public String openDatabase(String json, final String callbackId) {
        boolean status = false;
        try {
            status = dbControl.openDatabase(mContext, json);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (SqliteDBControl.DataBaseOpenFailException e) {
            e.printStackTrace();
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("code", -10);
                jsonObject.put("msg", "缺少数据库访问权限，请检查存储权限或尝试更换数据库位置");
                excuteCallback(callbackId, jsonObject.toString(), null);
            } catch (JSONException je) {
                je.printStackTrace();
            }
            return "-10";
        }
        Map<String, Boolean> resMap = new HashMap<>();
        resMap.put("status", status);
        String res = MDGsonUtil.getInstance().toJson(resMap);

        if (TextUtils.isEmpty(callbackId)) {
            return res;
        }
        //异步方法
        CallbackInfo callbackInfo = new CallbackInfo();
        callbackInfo.callbackId = callbackId;
        callbackInfo.data = res;
        mdWebview.excuteCallback(callbackInfo);
        return null;
    }

    /**
     * Like closeDatabase, but it only answers through a callback and runs after storage
     * permission; params give the database's name and path.
     */
    public void closeDatabaseAsyn(final String json, final String callbackId) {
        if (TextUtils.isEmpty(callbackId)) {
            MDModlueUtil.log("当前 api 不支持同步数据返回");
            return;
        }

        requestStoragePermission(new IPermission() {
            @Override
            public void onPermissionGranted() {
                HashMap<String, String> pkt = MDGsonUtil.jsonToMap(json);
                String name = pkt.get("name");
                String path = pkt.get("path");
                boolean status = dbControl.closeDatabase(name, path, mContext.getApplicationContext());
                Map<String, Object> resMap = new HashMap<>();
                resMap.put("status", status);
                String res = MDGsonUtil.getInstance().toJson(resMap);
                excuteCallback(callbackId, res, null);
            }
        });
    }

    /**
     * Returns {"status":...} directly when callbackId is empty; otherwise it sends it and returns
     * null. executeSql, selectSql and transaction follow the same rule.
     */
    public String closeDatabase(String json, final String callbackId) {
        HashMap<String, String> pkt = MDGsonUtil.jsonToMap(json);
        String name = pkt.get("name");
        String path = pkt.get("path");
        boolean status = dbControl.closeDatabase(name, path, mContext.getApplicationContext());
        Map<String, Object> resMap = new HashMap<>();
        resMap.put("status", status);
        String res = MDGsonUtil.getInstance().toJson(resMap);
        if (TextUtils.isEmpty(callbackId)) {
            return res;
        }
        //异步方法
        excuteCallback(callbackId, res, null);
        return null;
    }

    /**
     * Passes the operation string unchanged to the controller, for the database named by name and
     * path.
     */
    public String transaction(String json, final String callbackId) {
        HashMap<String, String> pkt = MDGsonUtil.jsonToMap(json);
        String name = pkt.get("name");
        String path = pkt.get("path");
        String operation = pkt.get("operation");
        boolean status = dbControl.transaction(name, path, operation, mContext.getApplicationContext());
        Map<String, Object> resMap = new HashMap<>();
        resMap.put("status", status);
        String res = MDGsonUtil.getInstance().toJson(resMap);
        if (TextUtils.isEmpty(callbackId)) {
            return res;
        }
        //异步方法
        excuteCallback(callbackId, res, null);
        return null;

    }

    /**
     * Any exception becomes {"status":false} with its message instead of being thrown to the page.
     */
    public String executeSql(String json, final String callbackId) {
        ExecuteSqlReq pkg = MDJsonUtil.fromJson(json, ExecuteSqlReq.class);
        ExecuteSqlRes sqlRes = new ExecuteSqlRes();
        try {
            boolean status = dbControl.executeSql(pkg.getName(),
                    pkg.getPath(), pkg.getSql(), mContext.getApplicationContext());
            sqlRes.setStatus(status);
        } catch (Exception e) {
            sqlRes.setStatus(false);
            sqlRes.setMsg(e.getMessage());
            e.printStackTrace();
        }

        String res = sqlRes.toString();
        if (TextUtils.isEmpty(callbackId)) {
            return res;
        }
        //异步方法
        excuteCallback(callbackId, res, null);
        return null;
    }

    /**
     * Rows come back as a list of column maps serialised into data. A failure gives status false
     * with the message.
     */
    public String selectSql(String json, final String callbackId) {
        ExecuteSqlReq pkg = MDJsonUtil.fromJson(json, ExecuteSqlReq.class);
        ExecuteSqlRes sqlRes = new ExecuteSqlRes();
        try {
            List<Map<String, Object>> data = dbControl.selectSql(pkg.getName(),
                    pkg.getPath(), pkg.getSql(), mContext.getApplicationContext());
            sqlRes.setStatus(true);
            sqlRes.setData(MDJsonUtil.toJson(data));
        } catch (Exception e) {
            sqlRes.setStatus(false);
            sqlRes.setMsg(e.getMessage());
            e.printStackTrace();
        }

        if (TextUtils.isEmpty(callbackId)) {
            return sqlRes.toString();
        }
        //异步方法
        excuteCallback(callbackId, sqlRes.toString(), null);
        return null;
    }

    /**
     * 开启位置监听。
     */
    @SuppressLint("MissingPermission")
    public void startLocation(final String json, final String callbackId) {
        // Stores callbackId before asking for location permission. Denial is silent.
        callbackName = callbackId;
        setPermiss(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.
                permission.ACCESS_FINE_LOCATION}, new PermissionUtils.OnPermissionListener() {
            @Override
            public void onPermissionGranted() {
                // The helper and its callback are made once. The callback reads callbackName when
                // it fires, so each fix goes to the latest startLocation caller as latitude,
                // longitude and timestamp.
                if (helper == null) {
                    helper = new LocationHelper(new LocationCallback() {
                        @Override
                        public void onLocation(Location location) {
                            if (location != null) {
                                double locLatitude = location.getLatitude();
                                double locLongitude = location.getLongitude();
                                JSONObject jo = new JSONObject();
                                try {
                                    jo.put("latitude", locLatitude);
                                    jo.put("longitude", locLongitude);
                                    jo.put("timestamp", System.currentTimeMillis());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                excuteCallback(callbackName, jo.toString(), null);
                            }
                        }
                    });
                }
                if (!MDTextUtil.isEmpty(json)) {
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        // autoStop false, or absent because optBoolean defaults to false, turns
                        // auto stop off; true leaves the helper as it is. filter applies only
                        // above 1, and a missing filter is NaN, which fails that test.
                        boolean autoStop = jsonObject.optBoolean("autoStop");
                        if (!autoStop) {
                            helper.setAutoStop(false);
                        }
                        double filter = jsonObject.optDouble("filter");
                        if (filter > 1) {
                            helper.setFilter(Float.valueOf(jsonObject.optString("filter")));
                        }
                        String accuracy = jsonObject.optString("accuracy");
                        if (!MDTextUtil.isEmpty(accuracy)) {
                            // 10m and 100m map to accuracy level 1, and 1km and 3km to level 2.
                            // Other values leave the helper's accuracy unchanged.
                            switch (accuracy) {
                                case "10m":
                                case "100m":
                                    helper.setAccuracy(1);
                                    break;
                                case "1km":
                                case "3km":
                                    helper.setAccuracy(2);
                                    break;
                                default:
                                    break;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Started with the static currentModule, the most recently built bridge, which is
                // not necessarily this one.
                helper.start(mContext.getApplicationContext(),
                        currentModule, callbackName);


            }

            @Override
            public void onPermissionDenied(String[] deniedPermissions) {
            }
        });

    }

    /**
     * 停止位置监听。
     */
    public void stopLocation(String json, String callbackId) {
        // Stops the startLocation helper and removes the getLocation listener.
        // getLastKnownLocation leaves nothing running to stop.
        if (null != helper) {
            helper.stop();
        }
        if (null != locationManager && null != locationListener) {
            locationManager.removeUpdates(locationListener);
        }
    }

    /**
     * 获取当前位置。
     */
    public void getLocation(String json, String callbackId) {
        // Options: continueTimes caps how many "lon,lat" fixes are kept for the encrypted list
        // (default 1), autoStop removes the listener after its first update, locType picks the
        // output coordinate system, and isEncryptLoc adds encrypted fields.
        try {
            JSONObject jsonObject = new JSONObject(json);
            // 定位次数
            int continueTimes = jsonObject.optInt("continueTimes", 1);
            // 定位后是否自动停止定位
            boolean autoStop = jsonObject.optBoolean("autoStop");
            // 定位数据的坐标系类型，不传默认 WGS84
            String locType = jsonObject.optString("locType", "WGS84");
            // 是否需要加密定位数据
            boolean encryptLoc = jsonObject.optBoolean("isEncryptLoc");
            setPermiss(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION},
                    new PermissionUtils.OnPermissionListener() {
                        @Override
                        @SuppressLint("MissingPermission")
                        public void onPermissionGranted() {
                            // This array and set belong to this call and are shared by every fix
                            // it delivers, so continueTimes counts across all of them.
                            JSONArray jsonArray = new JSONArray();
                            Set<String> providerSet = new HashSet<>();
                            if(locationManager == null){
                                locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
                            }
                            // Only one getLocation listener is kept: an earlier one stops
                            // receiving before the new one is made.
                            if (locationListener != null) {
                                locationManager.removeUpdates(locationListener);
                            }
                            locationListener = new LocationListener() {
                                @Override
                                public void onLocationChanged(@NonNull Location location) {
                                    MDModlueUtil.log("位置更新：-------"+location.getProvider()+" : "+ location.getLongitude()+" : "+location.getLatitude());
                                    handleLocation(callbackId, location, encryptLoc, locType, continueTimes, jsonArray, providerSet);
                                    if(autoStop){
                                        if(locationManager != null){
                                            locationManager.removeUpdates(this);
                                        }
                                    }
                                }
                            };

                            // 检查GPS或网络定位是否开启
                            boolean isGPSEnabled = locationManager.isProviderEnabled("gps"); // GPS
                            boolean isNetworkEnabled = locationManager.isProviderEnabled("network"); // 基站
                            // With both GPS and network off, the user is asked to open settings
                            // and the page gets no reply.
                            if (!isGPSEnabled && !isNetworkEnabled) {
                                // 提示用户开启定位服务
                                showLocationSettingsDialog();
                                return;
                            }


                            // 移除模拟位置提供者
                            try {
                                locationManager.removeTestProvider("gps");
                                locationManager.removeTestProvider("network");
                            } catch (Exception e) {
                                MDModlueUtil.log("模拟位置异常-----"+e.getLocalizedMessage());
                            }

                            // On API 30 and above, one fresh fix is requested from each of gps,
                            // network and passive, and every non-null one is delivered, so the
                            // page may receive up to three replies. This path does not register
                            // the listener built above.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                locationManager.getCurrentLocation(
                                        "gps",
                                        null,
                                        mContext.getMainExecutor(),
                                        new Consumer<Location>() {
                                            @Override
                                            public void accept(Location location) {
                                                if (location != null) {
                                                    handleLocation(callbackId, location, encryptLoc, locType, continueTimes, jsonArray, providerSet);
                                                }
                                            }
                                        }
                                );

                                locationManager.getCurrentLocation(
                                        "network",
                                        null,
                                        mContext.getMainExecutor(),
                                        new Consumer<Location>() {
                                            @Override
                                            public void accept(Location location) {
                                                if (location != null) {
                                                    handleLocation(callbackId, location, encryptLoc, locType, continueTimes, jsonArray, providerSet);
                                                }
                                            }
                                        }
                                );

                                locationManager.getCurrentLocation(
                                        "passive",
                                        null,
                                        mContext.getMainExecutor(),
                                        new Consumer<Location>() {
                                            @Override
                                            public void accept(Location location) {
                                                if (location != null) {
                                                    handleLocation(callbackId, location, encryptLoc, locType, continueTimes, jsonArray, providerSet);
                                                }

                                            }
                                        }
                                );
                            } else {
                                //先获取一次，再用监听器获取
                                String provider = "";
                                locationManager.sendExtraCommand("gps","delete_aiding_data",null);
                                Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                                if (location != null) {
                                    provider = "gps";
                                    handleLocation(
                                            callbackId,
                                            location,
                                            encryptLoc,
                                            locType,
                                            continueTimes,
                                            jsonArray,
                                            providerSet
                                    );
                                } else {
                                    locationManager.sendExtraCommand("network","delete_aiding_data",null);
                                    location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                                    if (location != null) {
                                        provider = "network";
                                        handleLocation(
                                                callbackId,
                                                location,
                                                encryptLoc,
                                                locType,
                                                continueTimes,
                                                jsonArray,
                                                providerSet
                                        );
                                    } else {
                                        locationManager.sendExtraCommand("passive","delete_aiding_data",null);
                                        location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                                        if (location != null) {
                                            handleLocation(
                                                    callbackId,
                                                    location,
                                                    encryptLoc,
                                                    locType,
                                                    continueTimes,
                                                    jsonArray,
                                                    providerSet
                                            );
                                        }
                                        provider = "passive";
                                    }

                                }

                                // Asks for updates no more often than every 500 ms and only after
                                // at least 5 m of movement, delivered through the listener made
                                // above.
                                int minDistance = 5;
                                // 请求位置更新
                                locationManager.requestLocationUpdates(
                                        provider, 500, minDistance,
                                        locationListener
                                );

                            }
                        }

                        @Override
                        public void onPermissionDenied(String[] deniedPermissions) {
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Converts a BD09 lat/lon pair to WGS84 and answers code 0 with WGS84lat, WGS84lon and status
     * true. Malformed JSON is rethrown as a RuntimeException.
     */
    public void bd09ToWgs84(String json, String callbackId) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            LocationConverterUtil.LatLng wgs84LatLng = LocationConverterUtil.bd09ToWgs84(new LocationConverterUtil.LatLng(jsonObject.optDouble("lat"), jsonObject.optDouble("lon")));
            double lon = wgs84LatLng.getLongitude();
            double lat = wgs84LatLng.getLatitude();
            JSONObject resJson = new JSONObject();
            try {
                resJson.put("code", 0);
                resJson.put("WGS84lat", lat);
                resJson.put("WGS84lon", lon);
                resJson.put("status", true);
                excuteCallback(callbackId, resJson.toString(), null);
            } catch (JSONException je) {
                je.printStackTrace();
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }


	/**
	 * One-shot form of getLocation. After permission it delivers the last known fix from gps, then
	 * network, then passive, with a list length of 1 and no listener. With both providers off it
	 * shows the settings dialog and sends nothing.
	 */
	public void getLastKnownLocation(final String data, final String callbackId) {

		try {
			JSONObject object = new JSONObject(data);
			String locType = object.optString("locType","WGS84");

			final boolean isEncrypted = object.optBoolean("isEncryptLoc");
			cachedData = callbackId;
			setPermiss(new String[]{"android.permission.ACCESS_COARSE_LOCATION","android.permission.ACCESS_FINE_LOCATION"}, new PermissionUtils.OnPermissionListener() {
				@SuppressLint("MissingPermission")
				@Override
				public void onPermissionGranted() {

					final JSONArray array = new JSONArray();
					final Set<String> set = new HashSet<>();

					if (locationManager == null)
						locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

					if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager
							.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
						showLocationSettingsDialog();
					}else{
						//使用地理位置管理器定位
						try{
							locationManager.removeTestProvider(LocationManager.GPS_PROVIDER);
							locationManager.removeTestProvider(LocationManager.NETWORK_PROVIDER);
						}catch (Exception e){
							MDModlueUtil.log("模拟位置异常-----"+e.getLocalizedMessage());
						}

						locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "delete_aiding_data", null);
						Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

						if (location != null) {
							handleLocation(callbackId, location, isEncrypted, locType, 1,array,set);
						}else{
							locationManager.sendExtraCommand(LocationManager.NETWORK_PROVIDER, "delete_aiding_data", null);
							location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

							if (location != null) {
								handleLocation(callbackId, location, isEncrypted, locType,1,array,set);
							}else{
								locationManager.sendExtraCommand(LocationManager.PASSIVE_PROVIDER, "delete_aiding_data", null);
								location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
								// handleLocation answers a null location with its failure.
								handleLocation(callbackId, location, isEncrypted, locType, 1,array,set);
							}
						}
					}
				}

				@Override
				public void onPermissionDenied(String[] deniedPermissions) {
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	@Override
	public void clean() {
		super.clean();
		if (locationManager != null && locationListener != null)
			locationManager.removeUpdates(locationListener);
	}

	/**
	 * Reports a location to the page. A null fix answers {"code":-1,"status":false}. Otherwise the
	 * fix is converted to fmt (GCJ02 or BD09; anything else stays WGS84), the WGS84 fields are
	 * filled, the "lon,lat" pair is recorded while the list is shorter than listLen, and encrypted
	 * fields are added on request.
	 */
	private void handleLocation(String callbackId, Location location, boolean isEncrypted, String fmt,int listLen,JSONArray jsonArray,Set<String> hashSet){

		if (location == null) {
			JSONObject resultJson = new JSONObject();
			try {
				resultJson.put("code", -1);
				resultJson.put("status", false);
				excuteCallback(callbackId, resultJson.toString(),null);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return;
		}else {

			double[] wgs84LonLat = new double[2];
			// A point from pickCachedLocation is read as BD09 and converted to WGS84. When there
			// is none, or a component comes out as 0, the fix's own coordinates are used instead.
			JSONObject gongcLonLat = pickCachedLocation();
			if (gongcLonLat != null){
				LocationConverterUtil.LatLng WGSPoint = LocationConverterUtil.bd09ToWgs84(new LocationConverterUtil.LatLng(gongcLonLat.optDouble("lat"),gongcLonLat.optDouble("lon")));
				wgs84LonLat[0] = WGSPoint.getLongitude();
				wgs84LonLat[1] = WGSPoint.getLatitude();
			}

			//回退到原值
			if (wgs84LonLat[0] == 0){
				wgs84LonLat[0] = location.getLongitude();
			}
			if (wgs84LonLat[1] == 0){
				wgs84LonLat[1] = location.getLatitude();
			}

			double lat = location.getLatitude(), lon = location.getLongitude();
			switch (fmt) {
				case "GCJ02":
					LocationConverterUtil.LatLng destpoint = LocationConverterUtil.wgs84ToGcj02(new LocationConverterUtil.LatLng(lat, lon));
					lat = destpoint.getLatitude();
					lon = destpoint.getLongitude();
					break;
				case "BD09":
					LocationConverterUtil.LatLng gcjPoint = LocationConverterUtil.wgs84ToBd09(new LocationConverterUtil.LatLng(lat, lon));
					lat = gcjPoint.getLatitude();
					lon = gcjPoint.getLongitude();
					break;
			}

			// Pairs are recorded as "lon,lat", for example "116.4,39.9", until jsonArray holds
			// listLen of them; with continueTimes 3, only the first three fixes are kept.
			String cLonLat = String.valueOf(lon)+","+String.valueOf(lat);

			if (jsonArray != null && jsonArray.length()<listLen) {
				jsonArray.put(cLonLat);
				hashSet.add(cLonLat);
			}

			JSONObject resultJson = new JSONObject();
			try {
				MDModlueUtil.log("位置改变：-------"+location.getProvider()+" : "+location.getLongitude()+" : "+ location.getLatitude());
				resultJson.put("code", 0);
				resultJson.put("lat", lat);
				resultJson.put("lon", lon);
				resultJson.put("WGS84lat", wgs84LonLat[1]);
				resultJson.put("WGS84lon", wgs84LonLat[0]);
				resultJson.put("timestamp", location.getTime());
				resultJson.put("status", true);
				// probability starts at 0; addEncryptedLocation raises it to 1 when the app's
				// files directory is not where it expects.
				resultJson.put("probability", 0);
				if (isEncrypted) {
					addEncryptedLocation(jsonArray,hashSet,resultJson, lon, lat);
				}
				excuteCallback(callbackId, resultJson.toString(),null);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The positive button opens the system location settings in a new task, and the negative one
	 * only logs. Either way, the waiting page call gets no reply.
	 */
	private void showLocationSettingsDialog() {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mContext);
		builder.setTitle("开启位置服务");
		builder.setMessage("本应用需要开启位置服务，是否去设置界面开启位置服务？");
		builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
		        /* 跳转系统GPS设置界面 */
				Intent intent = new Intent();
				intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
			}
		});
		builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MDModlueUtil.log("定位服务未打开！");
			}
		});
		builder.show();
	}

	private String cachedData;
	private JSONObject pickCachedLocation(){
		String data = null;
		try {
			if (MDTextUtil.isEmpty(data))
				return null;

			JSONArray jsonArray = new JSONArray(data);

			int len = jsonArray.length() - 1;
			if (len > 0){
				Random random = new Random();
				int aDouble = random.nextInt(len);
				double lng_temp = jsonArray.getJSONObject(aDouble).getDouble("lon");
				aDouble = random.nextInt(len);
				double lat_temp = jsonArray.getJSONObject(aDouble).getDouble("lat");

				JSONObject object = new JSONObject();
				object.put("lon",lng_temp);
				object.put("lat",lat_temp);
				return object;
			}else {
				System.out.println("The JSON array is empty.");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}


	/**
	 * Adds encrypted copies of the coordinates to json. code and reason record whether the files
	 * directory matches the expected /data/user/0/<package>/files; a mismatch sets code 2, a
	 * reason holding the actual path, and probability 1. Both "lon,lat" and a
	 * "lon=..&lat=..&code=..&reason=.." string go through JNIUtils.encryptString. For lon 116.4,
	 * lat 39.9 and code 0, the second string is lon=116.4&lat=39.9&code=0&reason= before
	 * encryption.
	 */
	private void addEncryptedLocation(JSONArray jsonArray, Set<String> hashSet, JSONObject json, double longitude, double latitude){
		int code = 0;
		String reason = "";
		JSONObject jsonObject = new JSONObject();
		try {
			String dataDirPath = mContext.getFilesDir().getPath();
			String path2 = "/data/user/0/"+mContext.getPackageName()+"/files";

			String encryptStr = String.valueOf(longitude)+","+String.valueOf(latitude);

			if (jsonArray != null && jsonArray.length()>0) {
				jsonObject.put("lonArr",jsonArray);
			}

			if (!path2.equals(dataDirPath)){
				code = 2;
				reason = "应用地址异常:"+dataDirPath;
				json.put("probability", 1);
			}
			String encryptContentTemp = "lon=" + String.valueOf(longitude)+ "&lat=" + String.valueOf(latitude);

			encryptContentTemp = encryptContentTemp+"&code="+code;
			encryptContentTemp = encryptContentTemp+"&reason="+reason;
			String encryptLoc = JNIUtils.encryptString(encryptStr);
			String encryptContent = JNIUtils.encryptString(encryptContentTemp);
			json.put("encryptloc", encryptLoc.trim());
			json.put("encryptLocContent", encryptContent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * After location permission, asks a reverse-geocoding HTTP service for the address at the
	 * page's latitude and longitude, then answers with address and component. A reply missing any
	 * field goes to onFailure, whose message is sent as the callback error.
	 */
	public void getAddress(final String data, final String callbackId) {

		setPermiss(new String[]{"android.permission.ACCESS_COARSE_LOCATION","android.permission.ACCESS_FINE_LOCATION"}, new PermissionUtils.OnPermissionListener() {
			@Override
			public void onPermissionGranted() {
				String url = "";
				RequestParams params = new RequestParams();
				try {
					JSONObject jsonObject = new JSONObject(data);
					url = "https://api.map.baidu.com/geocoder/v2/";
					params.put("location", jsonObject.optDouble("latitude") + "," + jsonObject.optDouble("longitude"));
					params.put("ak", "YOUR_BAIDU_MAP_AK");
					params.put("output", "json");
					params.put("pois", "1");
					url = "https://api.map.baidu.com/geocoder/v2/";
				} catch (JSONException e) {
					e.printStackTrace();
				}

				HttpCallback httCallback = new HttpCallback() {
					@Override
					public void onSuccess(Map<String, Object> responseHeaders, String string) {
						try {

							JSONObject responseJ = new JSONObject(string);
							Map resultMap = new HashMap<>();
							resultMap.put("address", responseJ.getJSONObject("result").getString("formatted_address"));
							AddressComponent addressComponent = new AddressComponent();
							JSONObject addressComponentJ = responseJ.getJSONObject("result").getJSONObject("addressComponent");
							addressComponent.country = (addressComponentJ.getString("country"));
							addressComponent.province = (addressComponentJ.getString("province"));
							addressComponent.city = (addressComponentJ.getString("city"));
							addressComponent.district = (addressComponentJ.getString("district"));
							// street joins the street name and number with no separator, so "Main
							// St" and "12" give "Main St12".
							addressComponent.street = (addressComponentJ.getString("street") + addressComponentJ.getString("street_number"));
							resultMap.put("component", addressComponent);
							CallbackInfo callbackInfo = new CallbackInfo();
							callbackInfo.callbackId = callbackId;
							callbackInfo.data = MDGsonUtil.getInstance().toJson(resultMap);
							mdWebview.excuteCallback(callbackInfo);
						} catch (JSONException e) {
							e.printStackTrace();
							onFailure(0, e.getMessage());
						}
					}

					@Override
					public void onProgress(long speed, long progress) {

					}

					@Override
					public void onFailure(int code, String msg) {
						Map resultMap = new HashMap<>();
						resultMap.put("msg", msg);
						CallbackInfo callbackInfo = new CallbackInfo();
						callbackInfo.callbackId = callbackId;
						callbackInfo.error = MDJsonUtil.toJson(resultMap);
						excuteCallback(callbackInfo);

					}
				};
				// The url doubles as the request tag, and 6000 is the timeout passed to
				// HttpManager.
				HttpManager.getInstance().sendRequest(false, url, params.getParams(),
						params.getHeaders(), params.getBody(), null, params.getFiles(), url, 6000, false, false, httCallback);
			}

			@Override
			public void onPermissionDenied(String[] deniedPermissions) {
			}
		});

	}

    private static final int REQUEST_CODE2 = 103;


	/**
	 * ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
	 * needed. NEW_TASK allows starting it from a non-activity context.
	 */
	public void call(String data, String callbackId) {
		if (MDTextUtil.isEmpty(data)) {
			MDModlueUtil.log("参数不能为空！");
			return;
		}
		Map map = MDGsonUtil.jsonToMap(data);
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + (String) map.get("number")));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}

	/**
	 * With silent set, SEND_SMS is requested and SendSmsPermission sends to every number directly.
	 * Otherwise the messaging app opens, addressed to the first number, with the text filled in.
	 */
	public void sms(final String data, final String callbackId) {
		final SmsParam smsParam = MDTextUtil.isEmpty(data) ? null : MDGsonUtil.getInstance().fromJson(
				data,SmsParam. class);
		if (smsParam == null) {
			MDModlueUtil.log("参数不能为空！");
			return;
		}
		if (smsParam.silent) {
			PermissionUtils.requestPermissions(mContext, 1, new String[]{"android.permission.SEND_SMS"}, new SendSmsPermission(mdWebview, callbackId, smsParam), null);
		}else {
			Uri uri = Uri.parse("smsto:" + smsParam.numbers.get(0));
			Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
			intent.putExtra("sms_body", smsParam.text);
			mContext.startActivity(intent);
		}
	}

	/**
	 * Returns result at once and also sends it to the callback after phone-state permission, so
	 * the returned string holds only what was filled before setPermiss returned. IMEI and MEID are
	 * added on API 26 and above, together with IMSI, Wi-Fi MAC, serial and Android ID. An
	 * exception only adds an error field to result.
	 */
	public String devices(String data, String callbackId) {
		final JSONObject result = new JSONObject();
		if(mContext instanceof Activity){
			setPermiss(new String[]{"android.permission.READ_PHONE_STATE"}, new PermissionUtils.OnPermissionListener() {
				@Override
				public void onPermissionGranted() {
					final TelephonyManager tm = (TelephonyManager) mContext
							.getSystemService(Context.TELEPHONY_SERVICE);
					try {
						String deviceId = null;

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
							deviceId = tm.getImei();
							result.put("imei", deviceId);
						}

						DeviceInfo.init(mContext);
						String serial = Build.SERIAL;

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
							String meid = tm.getMeid();
							result.put("meid", meid);
						}
						String androidid = Settings.Secure.getString(
								mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
						result.put("imsi", DeviceInfo.getImsi());
						result.put("mac", getMacAddress(mContext));
						result.put("serial", serial);
						result.put("androidId", androidid);
						excuteCallback(callbackId, result.toString(), null);
					} catch (Exception e) {
						try {
							result.put("error","手机权限未授权！");
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}
				}

				@Override
				public void onPermissionDenied(String[] deniedPermissions) {
				}
			});

		}

		return result.toString();
	}

	@SuppressLint("MissingPermission")
	public String deviceId(String data, String callbackId) {
		String deviceId = null;
		final TelephonyManager tm = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		if(mContext instanceof Activity){
			setPermiss(new String[]{"android.permission.READ_PHONE_STATE"}, new PermissionUtils.OnPermissionListener() {
				@Override
				@SuppressLint("MissingPermission")
				public void onPermissionGranted() {
					try {
						String deviceId = tm.getDeviceId();
					} catch (SecurityException e) {
						MDModlueUtil.log("deviceId--------------->" + e.getLocalizedMessage());
					}
				}

				@Override
				public void onPermissionDenied(String[] deniedPermissions) {
				}
			});

		}
		try {
			deviceId = tm.getDeviceId();
		} catch (SecurityException e) {
			deviceId = null;
		}
		if (MDTextUtil.isEmpty(deviceId)) {
			deviceId = getDeviceId(data, callbackId);
		}
		return deviceId;
	}

	/**
	 * Reads the user-visible Bluetooth device name from secure settings; it can be null.
	 */
	public String deviceName(String data, String callbackId) {
		String deviceName = Settings.Secure.getString(mContext.getContentResolver(),
				"bluetooth_name");
		return deviceName;
	}

	/**
	 * Returns "true" when developer options are on. isAdbEnable does the same for USB debugging.
	 */
	public String isDeveloperModel(String data, String callbackId) {
		boolean isDeveloperModel = Settings.Secure.getInt(mContext.getContentResolver(),
				Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED, 0) > 0;
		return isDeveloperModel ? "true" : "false";
	}

	public String isAdbEnable(String data, String callbackId) {
		boolean isAdbEnable = Settings.Secure.getInt(mContext.getContentResolver(),
				Settings.Secure.ADB_ENABLED, 0) > 0;
		return isAdbEnable ? "true" : "false";
	}



    /**
     * A random UUID with its dashes removed, 32 hex characters, is made once and kept in
     * MDSharedPreference under "deviceUuid", so later calls return the same value.
     */
    public String getDeviceByUUId(String params, String callbackId) {
        JSONObject object = new JSONObject();
        MDSharedPreference sp = new MDSharedPreference(mContext);
        String uuid = MDSharedPreference.getData(mContext, "deviceUuid");
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString().replace("-", "");
            MDSharedPreference.saveData(mContext, "deviceUuid", uuid);
        }
        return uuid;
    }

    /**
     * 异步方式获取设备id
     *
     * @param params
     * @param callbackId
     */
    /**
     * The device id found by getDeviceIdAsync.
     */
    private String cachedDeviceId;

    /**
     * Answers {"code":0,"deviceId":...} from the memo when present. Otherwise it loads the id kept
     * in WdgVersionStore under spDeviceId. With storage permission it keeps that id in step with
     * an encrypted file on external storage; without permission it only uses or creates the stored
     * id.
     */
    public void getDeviceIdAsync(final String params, final String callbackId) {
        final JSONObject object = new JSONObject();
        if (TextUtils.isEmpty(cachedDeviceId)) {
            final String spDeviceId = com.pelronor.WdgVersionStore.getInstance(mContext).getString(mContext, "spDeviceId");
            setPermiss(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionUtils.OnPermissionListener() {
                @Override
                public void onPermissionGranted() {
                    String packageName = mContext.getPackageName();
                    // The folder name is a dot followed by the package name in Base64, without
                    // padding or newlines; the leading dot makes it hidden on the external storage
                    // root.
                    String appName = new String(Base64.encode(packageName.getBytes(), Base64.NO_PADDING)).replaceAll("\n", "");
                    String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "." + appName;
                    File file = new File(path);
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    String filePath = path + File.separator + "temp";
                    final File one = new File(filePath);
                    if (!one.exists()) {
                        try {
                            one.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // With no stored id, the file is the source: readable, decryptable content is
                    // adopted and stored, while empty or undecryptable content leads to a new id
                    // that is stored and written back. With a stored id, the file is rewritten
                    // from it.
                    if (TextUtils.isEmpty(spDeviceId)) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1024];
                        int bytesRead;
                        try {
                            FileInputStream fis = new FileInputStream(one);

                            while ((bytesRead = fis.read(buffer)) != -1) {
                                baos.write(buffer, 0, bytesRead);
                            }
                            fis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        final String fileString = baos.toString();
                        if (!TextUtils.isEmpty(fileString)) {
                            byte[] decrypt = decrypt(fileString);
                            if (decrypt != null) {
                                cachedDeviceId = new String(decrypt);
                                com.pelronor.WdgVersionStore.getInstance(mContext).putString(mContext, "spDeviceId", cachedDeviceId);
                            } else {
                                cachedDeviceId = createDeviceId();
                                com.pelronor.WdgVersionStore.getInstance(mContext).putString(mContext, "spDeviceId", cachedDeviceId);
                                writeDeviceIdFile(cachedDeviceId, one);
                            }
                        } else {
                            cachedDeviceId = createDeviceId();
                            com.pelronor.WdgVersionStore.getInstance(mContext).putString(mContext, "spDeviceId", cachedDeviceId);
                            writeDeviceIdFile(cachedDeviceId, one);
                        }
                    } else {
                        cachedDeviceId = spDeviceId;
                        writeDeviceIdFile(cachedDeviceId, one);
                    }


                    try {
                        object.put("code", 0);
                        object.put("deviceId", cachedDeviceId);
                        excuteCallback(callbackId, object.toString(), null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onPermissionDenied(String[] deniedPermissions) {
                    if (TextUtils.isEmpty(spDeviceId)) {
                        cachedDeviceId = createDeviceId();
                        com.pelronor.WdgVersionStore.getInstance(mContext).putString(mContext, "spDeviceId", cachedDeviceId);
                    } else {
                        cachedDeviceId = spDeviceId;
                    }


                    try {
                        object.put("code", 0);
                        object.put("deviceId", cachedDeviceId);
                        excuteCallback(callbackId, object.toString(), null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            try {

                object.put("code", 0);
                object.put("deviceId", cachedDeviceId);
                excuteCallback(callbackId, object.toString(), null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The result is the source code, then Base64 of MODEL_MANUFACTURER_DISPLAY, a bar, and the id
     * in upper case. An Android ID of abc1 gives "2<base64>|ABC1".
     */
    private String createDeviceId() {
        ActionKind info = getDeviceIdInfo();
        String tempInfo = Build.MODEL + "_" + Build.MANUFACTURER + "_" + Build.DISPLAY;
        String defaultId = new String(Base64.encode(tempInfo.getBytes(), Base64.NO_PADDING)).replaceAll("\n", "");

        if (!TextUtils.isEmpty(info.name)) {
            info.name = info.name.toUpperCase();
        }
        return info.code + defaultId + "|" + info.name;
    }

    /**
     * 写入设备Id到磁盘
     *
     * @param deviceId 设备id
     * @param one
     */
    private void writeDeviceIdFile(String deviceId, File one) {
        try {
            String temp = new String(encrypt(deviceId), "ISO-8859-1");
            FileOutputStream fos = new FileOutputStream(one);
            fos.write(temp.getBytes());
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * 获取设备id的类型
     *
     * @return ActionKind
     */
    public ActionKind getDeviceIdInfo() {
        String info;
        if (!DeviceID.supportedOAID(mContext)) {
            info = DeviceID.getAndroidID(mContext);
            if (!MDTextUtil.isEmpty(info)) {
                return new ActionKind(info, 2);
            }

            //android自带的
            info = Build.SERIAL;
            if (!MDTextUtil.isEmpty(info) && !info.equals("unknown")) {
                return new ActionKind(info, 3);
            }

            //获取Widevine的device unique id.
            info = DeviceID.getWidevineID();
            if (!MDTextUtil.isEmpty(info)) {
                return new ActionKind(info, 4);
            }

            String deviceId = DeviceID.getUniqueID(mContext);
            if (!TextUtils.isEmpty(deviceId)) {
                return new ActionKind(deviceId, 5);
            }

            info = UUID.randomUUID().toString().replace("-", "");
            return new ActionKind(info, 6);
        } else {
            info = DeviceID.getOAID();
            if (!TextUtils.isEmpty(info)) {
                String temInfo = info.replaceAll(" ", "").replaceAll("-", "").replaceAll("0", "");
                if (TextUtils.isEmpty(temInfo)) {
                    info = UUID.randomUUID().toString().replace("-", "");
                    return new ActionKind(info, 6);
                }
                return new ActionKind(info, ActionKind.TYPE_1);
            }

            info = UUID.randomUUID().toString().replace("-", "");
            return new ActionKind(info, 6);
        }
    }

    /**
     * AES in ECB mode with PKCS5 padding, keyed by getAesKey; the message bytes use the platform
     * charset. Any cryptography failure is printed and returns null.
     */
    public byte[] encrypt(String message) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(getAesKey(),"AES"));
            return cipher.doFinal(message.getBytes());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reverses encrypt on text read from the file, getting the bytes back through ISO-8859-1. Any
     * failure returns null, which getDeviceIdAsync treats as an unreadable file and replaces with
     * a new id.
     */
    public byte[] decrypt(String codes) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(getAesKey(), "AES"));
            return cipher.doFinal(codes.getBytes("ISO-8859-1"));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The key is derived from Build.DISPLAY, so a file written under one system build decrypts
     * only while that build string stays the same.
     */
    public byte[] getAesKey() throws NoSuchAlgorithmException {
        String password = android.os.Build.DISPLAY;
        return deriveKey(password);
    }

    // 取SHA-256摘要的前16字节作为AES密钥
    public byte[] deriveKey(String password) throws NoSuchAlgorithmException {
        MessageDigest digester = MessageDigest.getInstance("SHA-256");
        byte[] bytes = digester.digest(password.getBytes());
        byte[] key = new byte[16];
        System.arraycopy(bytes, 0, key, 0, 16);
        return key;
    }

    /**
     * Releases a waiting thread, if a latch is given, before sending data to callbackId.
     */
    public void finishCallback(CountDownLatch latch, String data, String callbackId) {
        if (latch != null) {
            latch.countDown();
        }
        handleCallback(data, callbackId);
    }

    /**
     * 根据Wifi信息获取本地Mac
     */
    private static String getMacAddress(Context context) {
        WifiManager wifi = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        String macAddress = info.getMacAddress();
        if (macAddress != null && macAddress.length() > 0) {
            macAddress = macAddress.replace(":", "");
        }
        return macAddress;
    }


    public void mail(final String params, final String callBackName) {
        // After storage permission, builds a send-multiple intent with the recipients, body,
        // subject and attachments resolved under the app's storage folder. On API 24 and above,
        // attachments are shared through the FileProvider with read permission. The later setType
        // wins, so the type is message/rfc822.
        requestStoragePermission(new IPermission() {
            @Override
            public void onPermissionGranted() {
                EmailBodyParam email = new EmailBodyParam();
                if (!MDTextUtil.isEmpty(params)) {
                    email = MDGsonUtil.getInstance().fromJson(params, EmailBodyParam.class);
                }
                Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE);
                String[] to = new String[email.recipients.size()];
                for (int i3 = 0; i3 < to.length; i3++) {
                    to[i3] = email.recipients.get(i3);
                }
                i.putExtra(Intent.EXTRA_EMAIL, to);
                i.putExtra(Intent.EXTRA_TEXT, email.body);
                i.putExtra(Intent.EXTRA_SUBJECT, email.subject);
                ArrayList<Uri> uris = new ArrayList<Uri>();
                for (int i2 = 0; i2 < email.attachments.size(); i2++) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        uris.add(FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileProvider", new File(MDFileUtil.getAppSdcardPath() + "/" + MDWebPathUtil.getFsPath(email.attachments.get(i2)))));
                    } else {
                        uris.add(Uri.parse("file://" + MDFileUtil.getAppSdcardPath() + "/" + MDWebPathUtil.getFsPath(email.attachments.get(i2))));
                    }
                }
                try {
                    i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                    i.setType("*/*");
                    i.setType("message/rfc822");
                    Intent.createChooser(i, "Choose Email Client");
                    mContext.startActivity(i);
                } catch (Exception e) {
                    MDModlueUtil.log("mail--------------->" + e.getLocalizedMessage());
                }
            }
        });

    }


    public void installApp(final String params, final String callBackName) {
        // Resolves appUri to a real path after storage permission and hands it to AppRestarter to
        // install.
        requestStoragePermission(new IPermission() {
            @Override
            public void onPermissionGranted() {
                Map pp = MDGsonUtil.jsonToMap(params);
                String url = (String) pp.get("appUri");
                String realPath = MDModlueUtil.getRealFilePath(url, mContext.getApplicationContext());
                AppRestarter.installApk(realPath, mContext);
            }
        });
    }


    public void openApp(String params, String callBackName) {
        if (MDTextUtil.isEmpty(params)) {
            MDModlueUtil.log("参数不能为空！");
            return;
        }
        AppRestarter.openApp(params, mdWebview.getName(), callBackName, mContext, this);
    }

    /**
     * Returns "true" or "false" as text for whether appBundle is installed.
     */
    public String appIsInstalled(String params, String callBackName) {
        Map pp = MDGsonUtil.jsonToMap(params);
        String appBundle = (String) pp.get("appBundle");
        return "" + AppRestarter.isAppInstalled(appBundle, mContext);
    }

    /**
     * Ignored inside a MobActivity, so a micro app cannot restart the host.
     */
    public void rebootApp(String params, String callBackName) {
        if (mContext instanceof MobActivity) {
            return;
        }
        AppRestarter.restartApp(mContext);
    }


    /**
     * 模拟按下Home 键
     */
    public void moveTaskToBack(String params, String callbackId) {
        if (mContext instanceof MDMainActivity)
            ((MDMainActivity) mContext).moveTaskToBack(true);
    }

    /**
     * 关闭所有页面
     */
    public void closeApp(String params, String callbackId) {
        MDApplication.getStack().finishAllActivities();
    }


    /**
     * Sets the raw params as the "result" extra with RESULT_OK; only an MDMainActivity host takes
     * it.
     */
    public void setAppResult(String params, String cbId) {
        if (MDTextUtil.isEmpty(params)) {
            MDModlueUtil.log("参数不能为空！");
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("result", params);
        if (mContext instanceof MDMainActivity) {
            ((MDMainActivity) mContext).setResult(Activity.RESULT_OK, intent);
        }
    }


	//检测当前版本是否有对应权限
	public void checkApiPermiss(String json, String callbackId) {
		if (MDTextUtil.isEmpty(json)) {
			MDModlueUtil.log("检测权限不能为空");
			return;
		}
		try {
			JSONObject jsonObject = new JSONObject(json);
			JSONArray array = jsonObject.optJSONArray("type");
			String[] permission = null;

			JSONObject obj = new JSONObject();
			if(array!=null&& array.length()!=0){//通过typelist方式传入权限
				List<String> types = new ArrayList<>();
				for(int i = 0;i<array.length();i++){
					String permissionSingle = array.getString(i);
					String[] per = PermissionTypeMapper.getInstance().getPermissions(permissionSingle,mContext);
					if(per==null){
						try {
							obj.put("code",-3);
							obj.put("msg", "当前打包项目版本太旧，不支持新版权限");
						}catch (JSONException e){
							e.printStackTrace();
						}
						excuteCallback(callbackId,obj.toString(),null);
						return;
					}
					types.addAll(new ArrayList<>(Arrays.asList(per)));

				}
				permission = types.toArray(new String[]{});
				// Types that map only to empty lists leave nothing to check and answer -2.
				if(types.size()==0){
					try {
						obj.put("code",-2);
						obj.put("msg","平台权限未勾选，无法授权");
					}catch (JSONException e){
						e.printStackTrace();
					}
					excuteCallback(callbackId,obj.toString(),null);
					return;
				}
			}else {
                JSONArray permissList = jsonObject.optJSONArray("permissList");
                permission = new String[permissList.length()];

                String appPermissionsContent = (String) MDBuildConfigUtil.getBuildConfigValue(mContext, MDConstants.PERMISSCONTENT);
				if(MDTextUtil.isEmpty(appPermissionsContent)){
					try {
						obj.put("code",-3);
						obj.put("msg", "当前打包项目版本太旧，不支持新版权限");
					}catch (JSONException e){
						e.printStackTrace();
					}
					excuteCallback(callbackId,obj.toString(),null);
					return;
				}

				// PERMISSCONTENT is Base64 JSON whose unSelect groups list the permissions the
				// build left out; requesting any of them answers -2 at once.
				String text = new String(Base64.decode(appPermissionsContent, Base64.DEFAULT));
				List<PermissonParams.permissonItem> selectPermissionList = MDGsonUtil.getInstance().fromJson(text, PermissonParams.class).unSelect;

				for (int i = 0; i < permissList.length(); i++) {
					Object o = permissList.get(i);
					if (o instanceof String) {
						String s = (String) permissList.get(i);
						for (PermissonParams.permissonItem item : selectPermissionList) {
							List<String> permissions = item.permissions;
							if (permissions.contains(s)) {
								try {
									obj.put("code", -2);
									obj.put("msg", "平台权限未勾选，无法授权");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								excuteCallback(callbackId, obj.toString(), null);
								return;
							}
						}
						permission[i] = s;
					}
				}
			}

			// For example, if CAMERA is requested and not yet granted, the reply is
			// {"permissList":["android.permission.CAMERA"],"code":-1,...} with the message.
			List<String> noPermissionList = checkPermiss(permission);
			JSONArray jsonArray = new JSONArray();
			try {
                if(noPermissionList.size()==0){
					obj.put("code",0);
                }else {
                    for (int i = 0; i < noPermissionList.size(); i++) {
                        jsonArray.put(noPermissionList.get(i));
                    }
                    obj.put("permissList", jsonArray);
					obj.put("code",-1);
					obj.put("msg","平台权限已勾选，但是用户未授权");

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
			excuteCallback(callbackId,obj.toString(),null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	//请求当前版本所有权限
	public void requireApiPermiss(final String json,final String callbackId){
		if (MDTextUtil.isEmpty(json)) {
			MDModlueUtil.log("检测权限不能为空");
			return;
		}
		try {
			JSONObject jsonObject = new JSONObject(json);
			JSONArray array = jsonObject.optJSONArray("type");
			String[] permission = null;
			if(array!=null&& array.length()!=0){
				//获取到type 转化为权限
				List<String> types = new ArrayList<>();
				for(int i=0;i<array.length();i++){
					String permissionSingle = array.getString(i);

					String[] per = PermissionTypeMapper.getInstance().getPermissions(permissionSingle, mContext);
					if(per==null){
						JSONObject obj = new JSONObject();
						try {
							obj.put("status",false);
							obj.put("msg","当前打包项目版本过低，请联系exampleapp开发人员升级项目版本");
						}catch (JSONException e){
							e.printStackTrace();
						}
						excuteCallback(callbackId,obj.toString(),null);
						return;
					}
					types.addAll(new ArrayList<>(Arrays.asList(per)));
				}
				permission = types.toArray(new String[]{});
			}else{
				JSONArray permissList = jsonObject.optJSONArray("permissList");
				permission = new String[permissList.length()];
				for (int i = 0; i < permissList.length(); i++) {
					Object o = permissList.get(i);
					if(o instanceof  String){
						String s = (String) permissList.get(i);
						permission[i] = s;
					}
				}
			}
			setPermiss(true, false, permission, new PermissionUtils.OnPermissionListener() {
					@Override
					public void onPermissionGranted() {
						JSONObject obj = new JSONObject();
						try {
							obj.put("status",true);
						}catch (JSONException e){
							e.printStackTrace();
						}
						excuteCallback(callbackId,obj.toString(),null);
					}
					@Override
					public void onPermissionDenied(String[] permissions) {
						JSONObject obj = new JSONObject();
						try {
							JSONArray jsonArray = new JSONArray();
							for(int i = 0;i<permissions.length;i++){
								jsonArray.put(permissions[i]);
							}
							obj.put("status",false);
							obj.put("permissList",jsonArray);
						}catch (JSONException e){
							e.printStackTrace();
						}
						excuteCallback(callbackId,obj.toString(),null);
					}
				});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	//管理无需再申请的权限：0 添加，1 查询，2 移除
	public void setNotRequireApiPermiss(String json, String callbackId) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			int type = jsonObject.optInt("type");
			JSONArray permissList = jsonObject.optJSONArray("permissList");
			JSONObject obj = new JSONObject();
			MDSharedPreference preference = new MDSharedPreference(mContext);
			switch (type){
				case 0:
					for (int i = 0; i < permissList.length(); i++) {
						Object o = permissList.get(i);
                        if (o instanceof String) {
                            MDConstants.apiPermissSet.add((String) permissList.get(i));//缓存
							//记录设置时间
							long time = new Date().getTime();
							MDConstants.apiPermissSetTime.put((String) permissList.get(i),time+"");
                        }
					}

					//缓存权限list

					String apiJson = MDGsonUtil.getInstance().toJson(MDConstants.apiPermissSet);
					MDSharedPreference.saveData(mContext,"apiPermiss",apiJson);
					obj.put("status",true);
					excuteCallback(callbackId,obj.toString(),null);

					break;
				case 1:
					try {
						JSONArray jsonArray = new JSONArray();

						if(MDConstants.apiPermissSet!=null && MDConstants.apiPermissSet.size()>0){
							for(String permisson:MDConstants.apiPermissSet){
								jsonArray.put(permisson);
							}
						}
						obj.put("status",true);
						obj.put("permissList",jsonArray);
						excuteCallback(callbackId,obj.toString(),null);
					}catch (JSONException e){
						e.printStackTrace();
					}
					break;
				case 2:
					for (int i = 0; i < permissList.length(); i++) {
						Object o = permissList.get(i);
						if (o instanceof  String&&MDConstants.apiPermissSet.contains((String) permissList.get(i))) {
							MDConstants.apiPermissSet.remove((String) permissList.get(i));//缓存
							MDConstants.apiPermissSetTime.remove(permissList.get(i));
						}
					}
					String state = MDGsonUtil.getInstance().toJson(MDConstants.apiPermissSet);
					MDSharedPreference.saveData(mContext,"apiPermiss",state);
					obj.put("status",true);
					excuteCallback(callbackId,obj.toString(),null);
					break;
			}

		}catch (JSONException e){
			e.printStackTrace();
		}
	}
	//清除当前cookie
	public void cleanCookie(String json, String callbackId) {
		CookieSyncManager.createInstance(mContext);
		CookieSyncManager.getInstance().startSync();
		CookieManager.getInstance().removeSessionCookie();
		CookieManager.getInstance().removeAllCookie();
		CookieSyncManager.getInstance().sync();

		if (mdWebview != null) {
			mdWebview.clearCache(true);
		}
		WdgVersionStore.getInstance(mContext).removeString(mContext, "MDCookie");
	}

	/**
	 * Opens this app's details screen in system settings and answers code 0 right away, before the
	 * user returns.
	 */
	public void forwardToSettings(String json,String callbackId){
		Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
		intent.setData(Uri.fromParts("package", this.mContext.getPackageName(), (String)null));
		this.mContext.startActivity(intent);
		String result = buildResult(0,"跳转成功","");
		handleCallback(result, callbackId);
	}


    //清除所有 cookie
    public void removeAllCookie(String param, final String callbackId) {
        // Newer CookieManager calls; flush writes the cleared state to storage. No reply is sent.
        CookieManager.getInstance().removeSessionCookies(null);
        CookieManager.getInstance().removeAllCookies(null); //删除所有cookie
        CookieManager.getInstance().flush();
    }

    //获取设备信息
    public void getDeviceInfo(String param, final String callbackId) {

        // versionDisplay is the build's incremental value, and versionRelease is the user-visible
        // Android version.
        String versionDisplay = Build.VERSION.INCREMENTAL;
        String versionRelease = Build.VERSION.RELEASE;

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("versionDisplay", versionDisplay);
            jsonObject.put("versionRelease", versionRelease);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        handleCallback(jsonObject.toString(), callbackId);
    }

    //获取当前网络的APN
    public void getApn(String param, final String callbackId) {

        // No active network answers -1. Otherwise it answers code 0 with the network's extra info
        // as result, which is left out when the platform gives none.
        ConnectivityManager connectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        String type = info == null ? null : info.getExtraInfo();
        String result = info == null ? buildResult(-1, "无可用网络", null) : buildResult(0, "获取成功", type);
        handleCallback(result, callbackId);
    }

    /**
     * Returns "true" or "false" as text from the notFirstPermission flag, which reads as false
     * when it was never set.
     */
    public String getPrivacyGrantStatus(String param, final String callbackId) {
        PrivacyPrefs prefs = new PrivacyPrefs(mContext);
        Object hasGrant = prefs.get("notFirstPermission", false);

        return hasGrant.toString();
    }

    public void getIpAddress(String param, final String callbackId) {
        // code is -1 when no address is found and 0 otherwise; ip is sent either way.
        String ipAddress = MDNativeUtils.getIp(mContext);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", TextUtils.isEmpty(ipAddress) ? -1 : 0);
            jsonObject.put("ip", ipAddress);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        excuteCallback(callbackId, jsonObject.toString(), null);
    }


    /**
     * Holds the webview weakly, so a pending permission request does not keep it alive. It sends
     * the SMS and answers once permission is granted; denial is silent.
     */
    static class SendSmsPermission implements PermissionUtils.OnPermissionListener {

        WeakReference<MDWebview> webviewRef;
        String callbackId;
        SmsParam smsParam;

        public SendSmsPermission(MDWebview webview, String callbackId, SmsParam smsParam) {
            this.webviewRef = new WeakReference<>(webview);
            this.callbackId = callbackId;
            this.smsParam = smsParam;
        }

        @Override
        public void onPermissionGranted() {
            sendSms(webviewRef.get(), callbackId, smsParam);
        }

        @Override
        public void onPermissionDenied(String[] permissions) {
        }


        /**
         * Sends the text to each number with no sent or delivery reports, then answers
         * {"status":true}. Empty text sends nothing but still answers true.
         */
        private void sendSms(MDWebview mdWebview, String callbackId, SmsParam smsParam) {
            if (!TextUtils.isEmpty(smsParam.text)) {
                SmsManager smsManager = SmsManager.getDefault();
                for (int i = 0; i < smsParam.numbers.size(); i++) {
                    smsManager.sendTextMessage(smsParam.numbers.get(i), null, smsParam.text, null, null);
                }
            }
            Map<String, Object> map = new HashMap<>();
            map.put("status", true);
            CallbackInfo callbackInfo = new CallbackInfo();
            callbackInfo.callbackId = callbackId;
            callbackInfo.data = MDGsonUtil.getInstance().toJson(map);
            mdWebview.excuteCallback(callbackInfo);
        }
    }

    public static final int REQUEST_CODE = 301;
    /**
     * Callback id of the latest getMedia call. Image, video and cancel results in onActivityResult
     * and ImageTask all answer to it.
     */
    private String callbackId;

    /**
     * Resolves a page url or path to the real file path.
     */
    public String getSchemeURLRealPath(String params, String callBackName) {
        Map pp = MDGsonUtil.jsonToMap(params);
        String url = (String) pp.get("url");
        return MDModlueUtil.getRealFilePath(url, mContext);
    }

    public void launchActivityForResult(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }


    /**
     * Copies a page file into <external>/<package>/file/<fileName> on a worker thread and answers
     * {"path":...} on the main thread. Failures are only printed, so the page gets no reply.
     */
    public void getSystemFilePath(final String params, final String callBackName) {
        requestStoragePermission(new IPermission() {
            @Override
            public void onPermissionGranted() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Map pp = MDGsonUtil.jsonToMap(params);
                        String fileName = (String) pp.get("fileName");
                        InputStream inputStream = null;
                        FileOutputStream stream = null;
                        String filePath;

                        try {
                            inputStream = MDModlueUtil.getPathStream((String) pp.get("filePath"), mContext);
                            filePath = Environment.getExternalStorageDirectory().getAbsolutePath();
                            if (filePath != null) {
                                filePath = filePath + File.separator + mContext.getPackageName() + File.separator + "file/";
                                File dir = new File(filePath);
                                if (dir.exists()) {
                                    dir.delete();
                                } else {
                                    dir.mkdirs();
                                }

                                File one = new File(dir, fileName);
                                // Rejects names that would leave the folder, such as "../x", by
                                // comparing canonical paths.
                                if (!one.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                                    throw new IOException("Invalid file name: " + fileName);
                                }
                                if (one.exists()) {
                                    one.delete();
                                } else {
                                    one.createNewFile();
                                }
                                stream = new FileOutputStream(one);
                                byte[] buffer = new byte[1024];
                                int counts;
                                while ((counts = inputStream.read(buffer)) > 0) {
                                    stream.write(buffer, 0, counts);
                                }
                                stream.close();
                                inputStream.close();

                                JSONObject object = new JSONObject();
                                object.put("path", filePath + fileName);
                                CallbackInfo info = new CallbackInfo();
                                info.callbackId = callBackName;
                                info.data = object.toString();
                                info.error = null;
                                excuteCallbackOnMainThread(info);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            if (stream != null) {
                                stream.close();
                            }
                            if (inputStream != null) {
                                inputStream.close();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }).start();

            }
        });
    }

    /**
     * Remembers the callback and options for onActivityResult, then asks for storage and camera
     * access for every source. "video" or "pic" combined with "album" or "camera" chooses the
     * picker or capture; anything else is logged and gets no reply.
     */
    public void getMedia(String params, String callBackName) {
        if (MDTextUtil.isEmpty(params)) {
            return;
        }
        this.callbackId = callBackName;
        final MDMedia media = MDGsonUtil.getInstance().fromJson(params, MDMedia.class);
        this.media = media;
        setPermiss(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE
                , Manifest.permission.READ_EXTERNAL_STORAGE
                , Manifest.permission.CAMERA}, new PermissionUtils.OnPermissionListener() {
            @Override
            public void onPermissionGranted() {
                if (media.mediaType.equals("video")) {
                    if (media.sourceType.equals("album")) {
                        pickVideo();
                    } else if (media.sourceType.equals("camera")) {
                        captureVideo(media.cameraId);
                    } else {
                        Logger.log("", 2, "不支持类型:" + media.sourceType, 0);
                    }
                } else if (media.mediaType.equals("pic")) {
                    if (media.sourceType.equals("album")) {
                        pickImage();
                    } else if (media.sourceType.equals("camera")) {
                        takePhoto(media.encodingType, media.cameraId);
                    } else {
                        Logger.log("", 2, "不支持类型:" + media.sourceType, 0);
                    }
                } else {
                    Logger.log("", 2, "不支持类型:" + media.mediaType, 0);
                }
            }

            @Override
            public void onPermissionDenied(String[] deniedPermissions) {

            }
        });
    }


    /**
     * Saves the file at url or path to the album and answers {"status":true}. A missing path has
     * already been answered with an error by resolvePath.
     */
    public void saveMediaToAlbum(final String params, final String callBackName) {
        requestStoragePermission(new IPermission() {
            @Override
            public void onPermissionGranted() {
                String url = resolvePath(callBackName, params);
                if (url == null) {
                    return;
                }
                MDImageUtil.saveImageToAlbum(new File(url), mContext);
                JSONObject object = new JSONObject();
                try {
                    object.put("status", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                excuteCallback(callBackName, object.toString(), null);
            }
        });

    }


    /**
     * audioPath is the target of the current recording and is read again when the system recorder
     * returns. recordFile and cacheFile are the camera photo and video targets, and mediaState
     * counts the remaining repeats for startPlay.
     */
    private String audioPath;
    private File recordFile;
    private File cacheFile;
    private int mediaState = 0;

    /**
     * 文本值与类型
     */
    class ResultItem {
        public static final int TYPE_FIRST = 1;
        public static final int TYPE_SECOND = 2;
        public static final int TYPE_THIRD = 3;
        public static final int TYPE_FOURTH = 4;
        public static final int TYPE_FIFTH = 5;
        public static final int TYPE_SIXTH = 6;
        String value;
        int type;

        public ResultItem(String value, int type) {
            this.value = value;
            this.type = type;
        }
    }


    /**
     * After storage permission, picks the output path, or a new timestamped .amr file. By default
     * it also needs RECORD_AUDIO and records through MDAudioManager, answering status true or
     * false. With usesystem it opens the system recorder and answers true at once; the file is
     * copied to audioPath when that activity returns.
     */
    public void startRecord(final String params, final String callbackId) {
        IPermission result = new IPermission() {
            @Override
            public void onPermissionGranted() {
                boolean usesystem = false;
                if (null == params) {
                    audioPath = newAudioFilePath();
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(params);
                        if (!TextUtils.isEmpty(jsonObject.optString("path"))) {
                            audioPath = MDModlueUtil.getRealFilePath(jsonObject.optString("path"), mContext);
                        } else {
                            audioPath = newAudioFilePath();
                        }
                        usesystem = jsonObject.optBoolean("usesystem");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (!usesystem) {
                    String[] permissions = new String[]{Manifest.permission.RECORD_AUDIO};
                    setPermiss(permissions, new PermissionUtils.OnPermissionListener() {
                        @Override
                        public void onPermissionGranted() {
                            MDAudioManager.getInstance().startRecord(audioPath);
                            excuteCallback(callbackId, "{\"status\":true}", null);
                        }

                        @Override
                        public void onPermissionDenied(String[] deniedPermissions) {
                            excuteCallback(callbackId, "{\"status\":false}", null);
                        }
                    });
                    return;
                } else {
                    launchRecordIntent(audioPath);
                }

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("status", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                excuteCallback(callbackId, jsonObject.toString(), null);
            }
        };
        requestStoragePermission(result);
    }

    /**
     * 启动系统录音uri:android.provider.MediaStore.RECORD_SOUND
     *
     * @param audioPath 音频文件地址
     */
    private void launchRecordIntent(String audioPath) {
        // On API 24 and above, the target is a new MediaStore audio row whose data column names
        // audioPath; below that it is a file uri. The result arrives as REQUEST_CODE_205.
        final String DEFAULT_RECORD_LOCATION = audioPath;
        Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        Uri targetUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ContentValues contentValues = new ContentValues(1);
            String fileName = new File(audioPath).getAbsolutePath();
            contentValues.put(MediaStore.MediaColumns.DATA, fileName);
            targetUri = mContext.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, contentValues);
        } else {
            targetUri = Uri.fromFile(new File(DEFAULT_RECORD_LOCATION));
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, targetUri);
        startActivityForResult(intent, REQUEST_CODE_205);
    }

    /**
     * 停止录音并回调
     * {
     * "path":”xx/xxx.amr",
     * "duration": 0
     * }
     */
    public void stopRecord(String params, String callbackId) {
        JSONObject jsonObject = new JSONObject();
        try {
            long duration = MDAudioManager.getInstance().stopReord();
            jsonObject.put("path", MDAudioManager.getInstance().getCurrentFilePath());
            jsonObject.put("duration", duration / 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        MDAudioManager.getInstance().setCurrentFilePath();
        excuteCallback(callbackId, jsonObject.toString(), null);
    }

    /**
     * After storage permission, resolves url or path and stops any recording and earlier playback
     * before preparing a new player synchronously. For repeats, 0 and 1 play once, -1 loops, and n
     * above 1 plays n times.
     */
    public void startPlay(final String params, final String callbackId) {
        IPermission result = new IPermission() {
            @Override
            public void onPermissionGranted() {
                String path = resolvePath(callbackId, params);
                if (TextUtils.isEmpty(path)) return;

                HashMap<String, String> paramsMap = MDGsonUtil.jsonToMap(params);
                try {
                    JSONObject jsonObject = new JSONObject(params);
                    mediaState = jsonObject.optInt("repeats", 0);

                    // A local path must be openable, or the page gets an error; remote http
                    // sources are left to the player.
                    InputStream inputStream = MDModlueUtil.getPathStream(path, mContext);
                    if (inputStream == null && !path.startsWith("http")) {
                        excuteCallback(callbackId, null, "参数不能为空 ");
                        return;
                    }
                    try {
                        if (inputStream != null) inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    stopRecord(null, null);
                    if (mediaPlayer != null) {
                        mediaPlayer.release();
                    }
                    mediaPlayer = new MediaPlayer();
                    try {
                        mediaPlayer.setDataSource(path);
                        mediaPlayer.prepare();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Logger.log("", 2, "播放文件出错", 0);
                        excuteCallback(callbackId, null, "播放文件出错");
                        return;
                    }
                    mediaPlayer.setLooping(mediaState == -1);
                    mediaPlayer.start();
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        // Trace for repeats 3: the first end sees 3, restarts and drops to 2; the
                        // next sees 2, restarts and drops to 1; the third end sees 1 and answers
                        // status true, so there are three plays in all.
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            JSONObject jsonObject = new JSONObject();
                            try {
                                if (mediaState == 0) {
                                    jsonObject.put("status", true);
                                    excuteCallback(callbackId, jsonObject.toString(), null);
                                } else if (mediaState == -1) {
                                    mediaPlayer.setLooping(true);
                                } else if (mediaState == 1) {
                                    jsonObject.put("status", true);
                                    excuteCallback(callbackId, jsonObject.toString(), null);
                                } else {
                                    mediaPlayer.start();
                                    mediaState--;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        requestStoragePermission(result);
    }

    /**
     * 设置播放模式
     * <p>
     * {
     * “mode”:1
     * }
     * 1:听筒模式
     * 其他:扬声器模式
     */

    public void setPlayMode(String params, String callbackId) {
        // mode 1 routes sound to the earpiece: speaker off, communication mode, and volume keys on
        // the voice-call stream from API 21, or in-call mode below that. Any other mode returns to
        // normal mode with the speaker on and the microphone unmuted.
        if (params == null) {
            excuteCallback(callbackId, null, "参数不能为空 ");
            Logger.log("", 2, "参数不能为空", 0);
            return;
        }
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        try {
            JSONObject jsonObject = new JSONObject(params);
            if (jsonObject.optInt("mode") == 1) {//听筒
                if (Build.VERSION.SDK_INT >= 21) {
                    audioManager.setSpeakerphoneOn(false);
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    ((Activity) mContext).setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                } else {
                    audioManager.setMode(AudioManager.MODE_IN_CALL);
                }
            } else {//外放
                audioManager.setMode(AudioManager.MODE_NORMAL);
                audioManager.setMicrophoneMute(false);
                audioManager.setSpeakerphoneOn(true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * 停止播放
     */
    public void stopPlay(String params, String callbackId) {
        // Releases the player and clears the field, so startPlay starts fresh.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * 创建新的音频文件路径
     */
    private String newAudioFilePath() {
        // New file under <app storage>/audio, named by createTimeStamp with the .amr extension;
        // the folder is created when missing.
        File audioFileDir = new File(MDFileUtil.getAppSdcardPath(), "audio");
        if (!audioFileDir.exists()) audioFileDir.mkdirs();
        return audioFileDir.getPath() + File.separator + createTimeStamp() + ".amr";
    }


    public void openVideo(String params, String callbackId) {
        // Opens the resolved video in an external player; without a path, the page gets a
        // not-found error.
        String path = resolvePath(callbackId, params);
        if (path == null) {
            excuteCallback(callbackId, null, "文件不存在 ");
            return;
        }
        playVideoFile(path);
    }

    /**
     * 从参数中解析文件路径，url优先于path
     */
    private String resolvePath(String callbackId, String params) {
        // url wins over path when both are set, so {"path":"a.mp3","url":"b.mp3"} resolves b.mp3.
        // With neither, it answers an error and returns null, so callers only need to stop.
        if (params == null) {
            excuteCallback(callbackId, null, "参数不能为空 ");
            Logger.log("", 2, "参数不能为空", 0);
            return null;
        }

        HashMap<String, String> paramsMap = MDGsonUtil.jsonToMap(params);
        String path = paramsMap.get("path");
        if (!TextUtils.isEmpty(paramsMap.get("url"))) path = paramsMap.get("url");
        if (MDTextUtil.isEmpty(path)) {
            excuteCallback(callbackId, null, "参数不能为空 ");
            Logger.log("", 2, "参数不能为空", 0);
            return null;
        }
        return MDModlueUtil.getRealFilePath(path, mContext);
    }

    private void playVideoFile(String path) {
        Intent i = new Intent();
        i.setAction(Intent.ACTION_VIEW);
        if (path.startsWith("http://") || path.startsWith("https://")) {
            String ext = MimeTypeMap.getFileExtensionFromUrl(path);
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            i.setDataAndType(Uri.parse(path), type);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri contentUri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileProvider", new File(path));
                i.setDataAndType(contentUri, "video/*");
            } else {
                i.setDataAndType(Uri.fromFile(new File(path)), "video/*");
            }
        }
        mContext.startActivity(i);
    }

    /**
     * 选择视频
     */
    private void pickVideo() {
        // Lets the user pick any video; the result arrives as REQUEST_CODE_203.
        Intent intent = new Intent();
        intent.setType("video/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, REQUEST_CODE_203);

    }

    /**
     * 调用系统摄像头 录制视频
     */
    private void captureVideo(int cameraFacing) {
        // Records into a timestamped .mp4 in the video folder at quality 1 with the requested
        // camera. The result arrives as REQUEST_CODE_204 and is read back from cacheFile.
        cacheFile = new File(MDFileUtil.getVideoBaseFile(mContext), createTimeStamp() + ".mp4");
        Intent captureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        captureIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        Uri saveFileUri;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {   // 7.0及以上使用此方法
            saveFileUri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileProvider", cacheFile);
        } else {
            saveFileUri = Uri.fromFile(cacheFile);
        }
        captureIntent.putExtra("android.intent.extras.CAMERA_FACING", cameraFacing);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, saveFileUri);
        startActivityForResult(captureIntent, REQUEST_CODE_204);
    }

    /**
     * 拍照
     */
    private void takePhoto(String filename, int cameraFacing) {
        // Writes the photo to recordFile, named by the timestamp with encodingType as the
        // extension, so jpg gives <stamp>.jpg. The write grant lets the camera app fill the
        // FileProvider uri. A failure to launch is only logged.
        try {
            File baseFile = MDFileUtil.getPhotoBaseFile(mContext.getApplicationContext());
            String photoFileName = createTimeStamp() + "." + filename;
            recordFile = new File(baseFile, photoFileName);
            Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            Uri captureUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                captureUri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileProvider", recordFile);
            } else {
                captureUri = Uri.fromFile(recordFile);
            }
            intent.putExtra("android.intent.extras.CAMERA_FACING", cameraFacing);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
            intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, REQUEST_CODE_201);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log("JSBridge", 1, "打开相机失败", 0);
        }
    }

    /**
     * 选择图片
     */
    private void pickImage() {
        // Opens the gallery to pick an image; the result arrives as REQUEST_CODE_202.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, REQUEST_CODE_202);
    }

    /**
     * The sss field pads seconds to three digits, so second 7 prints as 007. Calls in the same
     * second give the same name.
     */
    private String createTimeStamp() {
        SimpleDateFormat sd = new SimpleDateFormat("yyyyMMddHHmmsss", Locale.getDefault());
        return sd.format(new Date());
    }

    private void handleImageResult(boolean isSuccess, String data, String originData, String flag, String actionKinds) {
        JSONObject result = new JSONObject();
        String base64Data = null;
        // With a base64 destination, the processed file is encoded. If the original is also wanted
        // and exists, compressImage takes over and sends the reply instead. Otherwise success
        // sends data, base64Data, originData and originBase64 as null, and failure answers the
        // photo error.
        if (media.destinationType.equals("base64")) {
            if (data != null) {
                File file = new File(data);
                if (file.exists()) {
                    base64Data = MDImageUtil.encodeImageTo64(file);
                }
            }
            if (originData != null && media.isGetOriginDate) {
                if (new File(originData).exists()) {
                    compressImage(originData, data, base64Data);
                    return;
                }
            }
        }

        if (isSuccess) {
            try {
                if (!TextUtils.isEmpty(data)) {
                    result.put("data", data);
                }
                if (!TextUtils.isEmpty(data)) {
                    result.put("base64Data", base64Data);
                }
                if (!TextUtils.isEmpty(originData)) {
                    result.put("originData", originData);
                }
                if (!TextUtils.isEmpty(originData)) {
                    result.put("originBase64", null);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            excuteCallback(callbackId, result.toString(), null);
        } else {
            excuteCallback(callbackId, null, "获取照片出错");
            return;
        }
    }

    /**
     * 压缩图片
     * @param originData:原始图片
     * @param compressData:压缩图片路径
     * @param base64Data:压缩图片的base64编码
     */
    private void compressImage(final String originData, final String compressData, final String base64Data) {
        // Compresses the original into compressData and reports the output file as originData with
        // its own Base64, while data and base64Data keep the values passed in. On Android 10 and
        // above, when AppInfoUtil.isTargetOverOrThirty holds, the source file is deleted if it
        // differs from the output. Replies are posted on the main thread.
        Luban.compress(mContext, new File(originData), new File(compressData))
                .setMaxSize(4 * 1024)
                .setMaxHeight(0)
                .setMaxWidth(0)
                .putGear(4)
                .launch(new CompressListener() {
                    @Override
                    public void onSuccess(File file) {
                        if (media.saveToPhotoAlbum) {
                            //保存到相册中
                            MDImageUtil.saveImageToAlbum(file, mContext);
                        }
                        JSONObject result = new JSONObject();
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AppInfoUtil.isTargetOverOrThirty(mContext)) {
                                File compressFile = new File(originData);
                                if (!originData.equals(file.getAbsolutePath()) &&
                                        compressFile.exists()) {
                                    compressFile.delete();
                                }
                            }
                            result.put("code", 0);
                            result.put("msg", "压缩完成");
                            result.put("data", compressData);
                            result.put("base64Data", base64Data);
                            result.put("originData", file.getAbsolutePath());
                            result.put("originBase64", MDImageUtil.encodeImageTo64(file));
                            CallbackInfo callbackInfo = new CallbackInfo();
                            callbackInfo.callbackId = callbackId;
                            callbackInfo.data = result.toString();
                            excuteCallbackOnMainThread(callbackInfo);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        JSONObject result = new JSONObject();
                        try {
                            result.put("code", -1);
                            result.put("msg", e.getLocalizedMessage());
                            CallbackInfo callbackInfo = new CallbackInfo();
                            callbackInfo.callbackId = callbackId;
                            callbackInfo.data = result.toString();
                            excuteCallbackOnMainThread(callbackInfo);
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }

                    @Override
                    public void onStart() {

                    }
                });
    }

    /**
     * Sends the video path and its duration in ms as read by MediaPlayer; failure reuses the photo
     * error text.
     */
    private void handleVideoResult(boolean isSuccess, String vieoData, int duration, String flag) {
        JSONObject result = new JSONObject();

        if (isSuccess) {
            try {
                if (!TextUtils.isEmpty(vieoData)) {
                    result.put("data", vieoData);
                }

                if (!TextUtils.isEmpty(vieoData)) {
                    result.put("duration", duration);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            excuteCallback(callbackId, result.toString(), null);
        } else {
            excuteCallback(callbackId, null, "获取照片出错");
            return;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Dispatches the results of every activity started here. Photo results go to ImageTask off
        // the main thread. Video results are measured with a temporary MediaPlayer that is
        // released in finally. The recorder result is copied to audioPath, and 1006 persists the
        // folder grant. The base class always sees the result last.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_201:
                    BridgeTask takePhotoTask = new BridgeTask();
                    takePhotoTask.what = REQUEST_CODE_101;
                    takePhotoTask.put("mdMedia", media);
                    takePhotoTask.put("takePhotoPath", recordFile);
                    new ImageTask(mContext.getApplicationContext()).execute(takePhotoTask);
                    break;
                case REQUEST_CODE_202:
                    // Both the resolved path and the raw uri are kept, because ImageTask reads
                    // from the uri on newer Android targets.
                    String selectedImagePath = MDUriUtils.getPath(mContext, data.getData());
                    BridgeTask selectImageTask = new BridgeTask();
                    selectImageTask.what = REQUEST_CODE_102;
                    selectImageTask.put("mdMedia", media);
                    selectImageTask.put("picPath", selectedImagePath);
                    selectImageTask.put("selectedImageUri", data.getData());
                    new ImageTask(mContext.getApplicationContext()).execute(selectImageTask);
                    break;
                case REQUEST_CODE_1007:
                    if (permissionCallback != null) {
                        permissionCallback.onPermissionGranted();
                    }
                    break;
                case REQUEST_CODE_103:

                    break;
                case REQUEST_CODE_1006: {
                    JSONObject result = new JSONObject();
                    if (resultCode == Activity.RESULT_OK) {
                        // Persisting the grant lets hasAndroidDataPermission find it later, so
                        // later requests skip the picker.
                        mContext.getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        try {
                            result.put("code", 0);
                            excuteCallback(grantCallbackId, result.toString(), null);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            result.put("code", -1);
                            excuteCallback(grantCallbackId, result.toString(), null);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
                case REQUEST_CODE_203: {
                    MediaPlayer mediaPlayer = new MediaPlayer();
                    String filePath = MDUriUtils.getPath(mContext, data.getData());
                    try {
                        mediaPlayer.setDataSource(filePath);
                        mediaPlayer.prepare();
                        handleVideoResult(true, filePath, mediaPlayer.getDuration(), null);
                    } catch (Exception e) {
                        handleVideoResult(false, null, 0, null);
                    } finally {
                        mediaPlayer.release();
                    }
                    break;
                }
                case REQUEST_CODE_204: {
                    MediaPlayer mediaPlayer = new MediaPlayer();
                    try {
                        mediaPlayer.setDataSource(cacheFile.getPath());
                        mediaPlayer.prepare();
                        int duration = mediaPlayer.getDuration();
                        handleVideoResult(true, cacheFile.getPath(), duration, null);
                    } catch (Exception e) {
                        handleVideoResult(false, null, 0, null);
                    } finally {
                        mediaPlayer.release();
                    }
                    break;
                }
                case REQUEST_CODE_205: {
                    String path;
                    File file;
                    if (data == null || data.getData() == null) {
                        break;
                    }
                    path = MDUriUtils.getPath(mContext, data.getData());
                    file = new File(path);
                    File save = new File(audioPath);
                    copyFile(file, save);
                    break;
                }
            }
        } else {
            // A declined folder request answers -1. Any other cancelled request answers "用户取消" as
            // an error to the last media callbackId, if one is set, whatever started it.
            if (requestCode == REQUEST_CODE_1006) {
                excuteCallback(grantCallbackId, "{\"code\":-1}", null);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                if (!TextUtils.isEmpty(callbackId)) {
                    JSONObject result = new JSONObject();
                    try {
                        result.put("msg", "用户取消");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    excuteCallback(callbackId, null, result.toString());
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * 拷贝文件
     *
     * @param sourceFile
     * @param targetFile
     */
    private void copyFile(File sourceFile, File targetFile) {
        // Copies in 4 KB chunks. A missing source does nothing, failures are only printed, and
        // both streams close in finally.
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

    public void getAppIcon(String params, String cbId) {
        // Saves the app icon as a quality-80 bitmap to <app storage>/appIcon.png and answers with
        // its path; the path is sent even if saving failed.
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

	private double lastCoordinate;

	//收到广播后注销已登记的启动接收器，再打开微应用
	class OpenAppReceiver extends BroadcastReceiver {
		private boolean openApp = false;
		private String params;
		private String callbackId;

		public OpenAppReceiver(boolean openApp, String params, String callbackId) {
			this.openApp = openApp;
			this.params = params;
			this.callbackId = callbackId;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only a receiver built with openApp true acts. It drops the ACTION_START_NEW receiver
			// from the local broadcast manager and from the activity's map before reopening
			// through openMApp.
			if (openApp) {
				LocalBroadcastManager manager = LocalBroadcastManager.getInstance(mContext.getApplicationContext());
				if (((MDMainActivity) mContext).broadcastReceiverMap.containsKey("com.pelronor.micro.startnew")) {
					manager.unregisterReceiver(((MDMainActivity) mContext).broadcastReceiverMap
							.get("com.pelronor.micro.startnew").getReceiver());
					((MDMainActivity) mContext).broadcastReceiverMap.remove("com.pelronor.micro.startnew");
				}
				openMApp(params, callbackId);
			}
		}
	}

	public void unZip(final String json, final String callbackId) {
		// Unzips in a background task after storage permission. The fileName field is passed as
		// UnzipTask's fifth argument, which ZipUtils.unzip receives as its password.
		requestStoragePermission(new IPermission() {
			@Override
			public void onPermissionGranted() {
				Map map = MDGsonUtil.jsonToMap(json);
					String sourcePath = (String) map.get("sourcePath");
					String tarPath = (String) map.get("tarPath");
					String fileName = (String) map.get("fileName");
					new UnzipTask((MDMainActivity) mContext, sourcePath, tarPath, callbackId,
							fileName).execute();
			}
		});
	}

	/**
	 * 图片保存到相册
	 */
	public void savePictureToAlbum(String json, String callbackId) {
		// Decodes a Base64 image on a worker thread and saves it; an empty base64 does nothing and
		// sends no reply. A data url such as data:image/png;base64,<payload> is split at the
		// comma.
		try {
			JSONObject jsonObject = new JSONObject(json);
			String base64 = jsonObject.optString("base64");
			int quality = jsonObject.optInt("quality", 80);
			String format = jsonObject.optString("format");
			final String filePath = MDModlueUtil.getRealFilePath(jsonObject.optString("path"), mContext);

			if (!TextUtils.isEmpty(base64)) {
				setPermiss(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionUtils.OnPermissionListener() {
					@Override
					public void onPermissionGranted() {
						new Thread(new Runnable() {
							@Override public void run() {
								byte[] decode;
								if (base64.contains(",")) {
									 decode = Base64.decode(base64.split(",")[1], Base64.NO_WRAP);
								} else {
									decode = Base64.decode(base64, Base64.DEFAULT);
								}
								// A payload that does not decode to a bitmap answers code -1.
								Bitmap bm = BitmapFactory.decodeByteArray(decode, 0, decode.length);
								JSONObject object = new JSONObject();
								if (bm != null) {
									File file = new File(filePath);
									// Below Android 10 the file is written directly: folders are
									// created, any old file is replaced, and the image is saved as
									// JPEG by default or PNG when asked; any other format answers
									// -1. A media scan then makes it visible. From Android 10,
									// only the file name is used, through saveImageToGalleryQ.
									if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
										File filePathFile = new File(file.getParentFile().getPath());
										if (!filePathFile.exists()) {
											filePathFile.mkdirs();
										}
										if (file.exists()) {
											file.delete();
										}
										try {
											file.createNewFile();
										} catch (IOException e) {
											e.printStackTrace();
										}
										try {
											//创建一个流对象，传呼保存到文件的名字
											FileOutputStream outputStream = new FileOutputStream(filePath);
											Bitmap.CompressFormat compressFormat;
											if (!TextUtils.isEmpty(format)
													&&!format.toLowerCase().equals("jpeg")
													&& !format.toLowerCase().equals("jpg")) {
												if (format.toLowerCase().equals("png")) {
													compressFormat = Bitmap.CompressFormat.PNG;
												} else {
													object.put("code", -1);
													object.put("msg", "不支持的图片格式");
													excuteCallback(callbackId, object.toString(), null);
													outputStream.close();
													return;
												}
											} else {
												compressFormat = Bitmap.CompressFormat.JPEG;
											}
											bm.compress(compressFormat, quality, outputStream);
											outputStream.flush();
											outputStream.close();

											Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
											File file2 = new File(filePath);

											if (file2.exists() && file2.length() > 0) {
												intent.setData(Uri.fromFile(file2));
												mContext.sendBroadcast(intent);
											}
											object.put("code", 0);
											excuteCallback(callbackId, object.toString(), null);
										} catch (FileNotFoundException e) {
											e.printStackTrace();
										} catch (IOException e) {
											e.printStackTrace();
										} catch (JSONException e) {
											e.printStackTrace();
										}
									} else {
										int saveImageToGallery = MDImageUtil.saveImageToGalleryQ(mContext, file.getName(), bm) ? 0 : -1;
										try {
											object.put("code", saveImageToGallery);
										} catch (JSONException e) {
											e.printStackTrace();
										}
										excuteCallback(callbackId, object.toString(), null);
									}

								} else {
									try {
										object.put("code", -1);
										excuteCallback(callbackId, object.toString(), null);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
						}).start();
					}

					@Override public void onPermissionDenied(String[] permissions) {
					}
				});
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}


	}

    /**
     * Same value as REQUEST_CODE_1007; ImageTask uses it to resume the pending permission
     * callback.
     */
    public static final int CODE_PERMISSION_GRANTED = 1007;


    /**
     * 判断Android/data目录的读应用所有权是否已经授予了
     */
    public boolean hasAndroidDataPermission(Context context) {
        // Only a persisted grant for exactly the Android/data tree on primary storage counts;
        // grants for other folders do not.
        boolean hasPermission = false;
        for (UriPermission persistedUriPermission :
                context.getContentResolver().getPersistedUriPermissions()) {

            Uri uri = persistedUriPermission.getUri();
            String uriStr = uri.toString();
            String target = "content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata";
            if (uriStr.equals(target)) {
                hasPermission = true;
                break;
            }
        }
        return hasPermission;
    }

    public void requestGrantAndroidData(String param, final String callbackId) {

        // Answers code 0 at once when the grant exists. Otherwise it stores the callback and opens
        // the folder picker at Android/data, asking for persistable read and write access; the
        // answer comes from onActivityResult.
        JSONObject jsonObject = new JSONObject();
        if (hasAndroidDataPermission(mContext)) {
            try {
                jsonObject.put("code", 0);
                excuteCallback(callbackId, jsonObject.toString(), null);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            grantCallbackId = callbackId;
            //开启SAF
            String path = "content://com.android.externalstorage.documents/document/primary%3AAndroid%2Fdata";
            Uri uri = Uri.parse(path);

            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
            intent.addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            startActivityForResult(intent, REQUEST_CODE_1006);
        }
    }

    /**
     * Unzips off the main thread. onPostExecute runs on the main thread and answers code 0 or -1
     * with a message.
     */
    class UnzipTask extends AsyncTask<Void, Integer, Boolean> {

        private MDMainActivity activity;
        private String zipPath;
        private String targetPath;
        private String callbackId;
        private String password;

        public UnzipTask(MDMainActivity activity, String zipPath, String targetPath, String callbackId, String password) {
            this.activity = activity;
            this.zipPath = zipPath;
            this.targetPath = targetPath;
            this.callbackId = callbackId;
            this.password = password;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return ZipUtils.unzip(activity, zipPath, targetPath, password);
        }


        protected void onUnzipFinished(Boolean success) {
            int code;
            String msg;
            if (success) {
                code = 0;
                msg = "解压完成";
            } else {
                code = -1;
                msg = "解压失败";
            }
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("code", code);
                jsonObject.put("msg", msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            excuteCallback(callbackId, jsonObject.toString(), null);
        }


        @Override
        protected void onPostExecute(Boolean aBoolean) {
            onUnzipFinished(aBoolean);
        }
    }


    /**
     * Runs photo post-processing in doInBackground and sends the reply from onPostExecute on the
     * main thread.
     */
    class ImageTask extends AsyncTask<BridgeTask, Void, TaskResult> {
        private Context context;

        public ImageTask(Context context) {
            this.context = context;
        }

        @Override
        protected TaskResult doInBackground(BridgeTask... bridgeTasks) {
            return handleTask(bridgeTasks);
        }

        @Override
        protected void onPostExecute(TaskResult bridgeTask) {
            handleResult(bridgeTask);
        }

        /**
         * Dispatches on what: 101 is a camera photo, 102 an album photo, and
         * CODE_PERMISSION_GRANTED reruns the permission callback on this worker thread. A null
         * task returns null, which handleResult ignores.
         */
        protected TaskResult handleTask(BridgeTask... bridgeTasks) {

            BridgeTask bridgeTask = bridgeTasks[0];
            if (bridgeTask == null) {
                return null;
            }
            TaskResult taskResult = new TaskResult();
            int what = bridgeTask.what;
            switch (what) {
                case REQUEST_CODE_101:   //相机选择拍照上传
                    takePhoto(bridgeTask, taskResult);
                    break;
                case REQUEST_CODE_102: //相机选择本地相册
                    selectPhoto(bridgeTask, taskResult);
                    break;
                case CODE_PERMISSION_GRANTED: //授权回调
                    if (permissionCallback != null) {
                        permissionCallback.onPermissionGranted();
                    }
                    break;
                default:
                    break;
            }
            return taskResult;
        }

        /**
         * Only camera and album results produce a reply.
         */
        protected void handleResult(TaskResult taskResult) {
            if (taskResult == null) {
                return;
            }


            switch (taskResult.what) {
                case REQUEST_CODE_101:   //相机选择拍照上传
                    sendPhotoResult(taskResult);
                    break;
                case REQUEST_CODE_102: //相机选择本地相册
                    sendPhotoResult(taskResult);
                    break;
                default:
                    break;
            }
        }


        /**
         * On Android 10 and above, when AppInfoUtil.isTargetOverOrThirty holds, the image is
         * copied from its uri into private storage instead of being read from its path. An image
         * over selectMaxSize answers code -2. Otherwise it is re-encoded; a positive
         * compressMaxSize marks code 1 and leaves the reply to compressPhoto, else code 0 is sent
         * with both paths.
         */
        private void selectPhoto(BridgeTask bridgeTask, TaskResult taskResult) {
            MDMedia mdMedia = (MDMedia) bridgeTask.params.get("mdMedia");
            taskResult.what = REQUEST_CODE_102;
            String resultPath = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AppInfoUtil.isTargetOverOrThirty(context)) {
                resultPath = saveUriToFile((Uri) bridgeTask.params.get("selectedImageUri"), mdMedia, context);
            } else {
                //选择的图片地址
                resultPath = bridgeTask.params.get("picPath").toString();
            }
            if (resultPath == null) {
                taskResult.put("error", "操作出错,请重试");
            } else if (mdMedia.selectMaxSize > 0 && MDImageUtil.limitMaxSize(new File(resultPath), mdMedia.selectMaxSize)) {
                taskResult.success = true;
                taskResult.put("code", -2);
                taskResult.put("msg", "图片大小超过最大限制");
            } else {
                String compressResultPath = savePhotoToFile(new File(resultPath), mdMedia);

                if (compressResultPath != null) {
                    if (mdMedia.compressMaxSize > 0) {
                        taskResult.put("code", 1);
                        compressPhoto(resultPath, compressResultPath, compressResultPath, mdMedia, taskResult, mdMedia.compressMaxSize, mdMedia.targetWidth, mdMedia.targetHeight);
                    } else {
                        taskResult.success = true;
                        taskResult.put("code", 0);
                        taskResult.put("msg", "图片获取成功");
                        taskResult.put("originPhotoPath", resultPath);
                        taskResult.put("savePhotoPath", compressResultPath);
                        if (mdMedia.saveToPhotoAlbum) {
                            //保存到相册
                            MDImageUtil.saveImageToAlbum(new File(compressResultPath), context);
                        }
                    }
                } else {
                    taskResult.put("error", "操作出错,请重试");
                }
            }
        }


        /**
         * Same steps as selectPhoto, applied to the camera file and without a size check. The
         * album copy is the original file rather than the re-encoded one.
         */
        private void takePhoto(BridgeTask bridgeTask, TaskResult taskResult) {
            File takePhotoFile = (File) bridgeTask.params.get("takePhotoPath");
            MDMedia mdMedia = (MDMedia) bridgeTask.params.get("mdMedia");
            taskResult.what = REQUEST_CODE_101;

            String compressResultPath = savePhotoToFile(takePhotoFile, mdMedia);
            if (compressResultPath != null) {
                //压缩成功
                if (mdMedia.compressMaxSize > 0) {
                    taskResult.put("code", 1);
                    compressPhoto(takePhotoFile.getAbsolutePath(), compressResultPath, compressResultPath, mdMedia, taskResult, mdMedia.compressMaxSize, mdMedia.targetWidth, mdMedia.targetHeight);
                } else {
                    taskResult.success = true;
                    taskResult.put("code", 0);
                    taskResult.put("msg", "图片获取成功");
                    taskResult.put("originPhotoPath", takePhotoFile.getAbsolutePath());
                    taskResult.put("savePhotoPath", compressResultPath);
                    if (mdMedia.saveToPhotoAlbum) {
                        //保存到相册
                        MDImageUtil.saveImageToAlbum(takePhotoFile, context);
                    }
                }

            } else {   //压缩失败 提示错误
                taskResult.put("error", "操作出错,请重试");
            }
        }

        //异步压缩图片并保存到本地
        private void compressPhoto(String originPhotoPath, String normalPhotoPath, String savePhotoPath, MDMedia mdMedia, TaskResult taskResult, int maxSize, int targetWidth, int targetHeight) {
            // Callers pass the same path as input and output, so the re-encoded file is compressed
            // in place; the input is deleted only when Luban wrote elsewhere. Success or error is
            // then sent through sendPhotoResult.
            Luban.compress(mContext, new File(normalPhotoPath), new File(savePhotoPath)).setMaxSize(maxSize).setMaxHeight(targetHeight).setMaxWidth(targetWidth).putGear(4).launch(new CompressListener() {
                @Override
                public void onSuccess(File compressFile) {
                    if (mdMedia.saveToPhotoAlbum) {
                        //保存到相册
                        MDImageUtil.saveImageToAlbum(compressFile, context);
                    }

                    File originPhotoFile = new File(normalPhotoPath);
                    if (!normalPhotoPath.equals(compressFile.getAbsolutePath())) {
                        if (originPhotoFile.exists()) {
                            originPhotoFile.delete();
                        }
                    }
                    taskResult.success = true;
                    taskResult.put("code", 0);
                    taskResult.put("msg", "压缩完成");
                    taskResult.put("originPhotoPath", originPhotoPath);
                    taskResult.put("savePhotoPath", compressFile.getAbsolutePath());
                    sendPhotoResult(taskResult);
                }

                @Override
                public void onStart() {
                }

                @Override
                public void onError(Throwable error) {
                    taskResult.success = false;
                    taskResult.put("code", -1);
                    taskResult.put("msg", error.getLocalizedMessage());
                    sendPhotoResult(taskResult);

                }
            });
        }

        /**
         * A missing code counts as 0. Code 1 means compression is still pending and its own reply
         * will follow, so nothing is sent. Code -2 sends the size message as JSON, and everything
         * else goes through handleImageResult.
         */
        private void sendPhotoResult(TaskResult taskResult) {
            try {
                int code = (taskResult.data.get("code") == null ? 0 : Integer.valueOf(taskResult.data.get("code").toString()));
                if (code == 1) {
                    return;
                }
                String msg = (taskResult.data.get("msg") == null ? null : taskResult.data.get("msg").toString());

                if (code == -2) {
                    //以json返回结果
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("code", code);
                        jsonObject.put("msg", msg);
                        excuteCallback(callbackId, jsonObject.toString(), null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return;
                }

                String originPhotoPath = (taskResult.data.get("originPhotoPath") == null ? null : taskResult.data.get("originPhotoPath").toString());
                String savedPhotoPath = (taskResult.data.get("savePhotoPath") == null ? null : taskResult.data.get("savePhotoPath").toString());
                String error = (taskResult.data.get("error") == null ? null : taskResult.data.get("error").toString());
                handleImageResult(taskResult.success, savedPhotoPath, originPhotoPath, null, error);
            } catch (Exception e) {
                MDModlueUtil.log("回调异常----" + e.getLocalizedMessage());
            }
        }

        //将原图压缩并保存到本地临时文件中
        private String savePhotoToFile(File file, MDMedia mdMedia) {
            // The output extension is jpg only when encodingType is exactly "jpg"; any other
            // value, including "jpeg", gives png. Returns null when re-encoding fails.
            File photoCompressBaseFile = MDFileUtil.getPhotoCompressBaseFile(context);
            String postFix = mdMedia.encodingType.equals("jpg") ? "jpg" : "png";
            File savedFile = new File(photoCompressBaseFile, createTimeStamp() + "." + postFix);
            if (MDImageUtil.savePhotoImage(file, savedFile, mdMedia.quality,
                    mdMedia.targetWidth, mdMedia.targetHeight)) {
                return savedFile.getPath();
            } else {
                return null;
            }
        }

        /**
         * Copies the picked image into the files directory under a timestamped name with the
         * normalised extension; returns null on failure.
         */
        private String saveUriToFile(Uri uri, MDMedia mdMedia, Context context) {

            File filesDir = context.getFilesDir();
            File file = new File(filesDir, createTimeStamp() + "." + normalizeImageType(mdMedia.encodingType));
            if (MDImageUtil.saveImageFromUri(context, uri, file)) {
                return file.getAbsolutePath();
            } else {
                return null;
            }

        }

        /**
         * Maps case-insensitively: jpg and jpeg to jpg, and png and webp to themselves. Null,
         * empty or unknown types, such as gif, become jpg.
         */
        public String normalizeImageType(String encodingType) {
            if (encodingType == null || encodingType.isEmpty()) {
                return "jpg"; // 默认类型
            }

            String lowerType = encodingType.toLowerCase();

            switch (lowerType) {
                case "jpg":
                case "jpeg":
                    return "jpg";
                case "png":
                    return "png";
                case "webp":
                    return "webp";
                default:
                    return "jpg"; // 未识别格式都默认jpg
            }
        }


    }
}
