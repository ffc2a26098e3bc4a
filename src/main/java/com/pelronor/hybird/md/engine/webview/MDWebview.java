/*
 * A WebView subclass that hosts one hybrid page, either as a window's main view or as a frame
 * inside a window. initView applies fixed web settings, cookies, a chrome client (file picker,
 * fullscreen video, media permissions), a web view client and a download listener, then attaches a
 * ModuleBridge. Page loads pass through optional global hooks in MDConstants before reaching
 * loadUrlInternal, which adds the per-view headers. Native code registers JavaScript callback ids
 * per event name, and the dispatch methods fill in data and run them through ScriptUtil. Touch and
 * scroll overrides turn gestures into named events sent to the top window through the activity's
 * fragment manager, and most of these features act only when mActivity is set.
 */
package com.pelronor.hybird.md.engine.webview;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.pelronor.ScriptUtil;
import com.pelronor.ModuleBridge;
import com.pelronor.MDWebChromeClient;
import com.pelronor.MDWebViewClient;
import com.pelronor.MDLoadCallback;
import com.pelronor.hybird.md.engine.entity.AppSetting;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.entity.MDProgress;
import com.pelronor.hybird.md.engine.entity.WindowParam;
import com.pelronor.hybird.md.engine.util.MDBuildConfigUtil;
import com.pelronor.hybird.md.engine.util.MDConfigLoad;
import com.pelronor.hybird.md.engine.util.MDConstants;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDNativeUtils;
import com.pelronor.hybird.md.engine.util.MDResourcesUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.util.MDViewUtil;
import com.pelronor.hybird.md.engine.util.MDWebPathUtil;
import com.pelronor.hybird.md.engine.webview.pullrefresh.MDBrowser;
import com.pelronor.hybird.md.engine.webview.pullrefresh.Mode;
import com.pelronor.hybird.md.engine.window.MDActivity;
import com.pelronor.hybird.md.engine.window.MDWindow;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MDWebview extends WebView {

    /**
     * Used for the build-config lookup, the web view client and the download intents.
     */
    private Context context;
    /**
     * True for a window's main view and false for a frame. It picks which bounces flag applies,
     * how loadUrl schedules the load, and which values onPageFinished writes into the page.
     */
    private boolean isWindow;
    private MDWebViewClient webViewClient;
    /**
     * Set by the MDActivity constructors, or copied from MDConstants by the XML constructor. The
     * file picker, fullscreen video, orientation, gestures and scroll events all act only through
     * this reference.
     */
    private MDActivity mActivity;
    /**
     * Fallback activity, used when mActivity is null for the geolocation path, dialogs, external
     * intents and size conversion.
     */
    private FragmentActivity fActivity;

    private MDWindow mdWindow;

    private MDBrowser mdBrowser;

    /**
     * One callback per event name; registering the same name again replaces the earlier callback.
     */
    private HashMap<String, CallbackInfo> events;
    /**
     * Several callbacks per event name, kept in registration order and all fired on dispatch.
     */
    private HashMap<String, List<CallbackInfo>> eventsList;

    private String name;
    private String pageParams;
    private MDProgress mdProgress;
    /**
     * When true, loadUrl ignores any URL that starts with the widget path prefix.
     */
    private boolean fromCache;
    /**
     * Frame size in pixels, converted by toRelativeString before it is written into the page.
     */
    private int frameWidth;
    private int frameHeight;

    /**
     * Extra request headers sent with every load made by loadUrlInternal; null sends none.
     */
    public Map<String, String> header = null;
    /**
     * Returned by the long-click listener, so true consumes the long press. Both setters store the
     * inverse of allowEdit.
     */
    private boolean longClickEnabled = true;
    private float touchDownX;
    private float touchDownY;
    long touchDownTime;
    /**
     * Becomes true once the pointer leaves a 10-pixel box around the down point, and is reset on
     * each ACTION_DOWN.
     */
    private boolean touchMoved = false;
    /**
     * Set by destroy. loadUrl and loadUrlInternal check it, so loads queued earlier do nothing
     * after teardown.
     */
    public boolean isDestory;

    private ModuleBridge mdModuleManager;

    /**
     * customViewContainer and customView are non-null only while a fullscreen custom view is
     * shown, and customView serves as the "showing" flag.
     */
    private FrameLayout customViewContainer;

    private View customView;

    /**
     * Set only by the AttributeSet constructor.
     */
    private boolean fromContext = false;

    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Shared fill-parent parameters used for the fullscreen container and for the view inside it.
     */
    protected static final FrameLayout.LayoutParams matchParentParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    /**
     * Fixed user agent, built once at class load from the device's Android release and model;
     * configureSettings applies it to every instance.
     */
    private static final String userAgent = "Mozilla/5.0 (Linux; U; Android "+android.os.Build.VERSION.RELEASE +"; en-us; " + android.os.Build.MODEL
            +" Build/FRF91) AppleWebKit/533.1 (KHTML, like Gecko) Version/8.0 Mobile/13G35 Safari/601.1.46 MDLIFE/2.0 yht";

    float zoomScale;

    /**
     * Only stores the reference; settings already applied in initView are not redone with it.
     */
    public void    setActivity(FragmentActivity activity){
        this.fActivity  = activity;
    }

    public void    setMDWindow(MDWindow window){
        this.mdWindow = window;
    }

    public MDBrowser getMdBrowser() {
        return mdBrowser;
    }

    /**
     * Installing a browser also turns refresh mode off. setBounces dereferences mdBrowser, so this
     * must be called before setBounces, setWebivewInfo or a "bounces" attribute.
     */
    public void setMdBrowser(MDBrowser mdBrowser) {
        this.mdBrowser = mdBrowser;
        resetRefreshMode();
    }

    public ModuleBridge getMdModleManager() {
        return mdModuleManager;
    }

    public MDWebview(FragmentActivity context) {
        super(context);
        this.fActivity = context;
        this.context = context;
        initView();
    }

    /**
     * Inflation constructor. It takes both activities from MDConstants static fields, so those
     * must be set before the layout is inflated.
     */
    public MDWebview(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        mActivity = MDConstants.mActivity;
        fActivity = MDConstants.mFActivity;
        fromContext = true;
        initView();
    }

    public MDWebview(MDActivity context) {
        super(context);
        this.mActivity = context;
        this.context = context;
        initView();
    }

    public MDWebview(MDActivity context, MDWindow window) {
        super(context);
        this.mActivity = context;
        this.mdWindow = window;
        this.context = context;
        initView();
    }

    /**
     * Order matters: configureSettings reads mActivity and fActivity for the geolocation path and
     * the chrome client, so the constructors set them first. The ModuleBridge receives mActivity,
     * which is null when the FragmentActivity constructor was used.
     */
    private void initView() {
        setBackgroundColor(android.graphics.Color.TRANSPARENT);
        events = new HashMap<>();
        eventsList = new HashMap<>();
        configureSettings(getSettings());
        mdModuleManager = new ModuleBridge(mActivity, this);
        mdModuleManager.attach(this);
        removeLegacyJsInterfaces();
        enableDebugging();
    }

    /**
     * When MDConstants.ISCONTINUERUNJS is set, GONE is never passed to the base class, so its
     * handling for a hidden window is skipped. Every other visibility is passed through unchanged.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        if (MDConstants.ISCONTINUERUNJS) {
            if (visibility != View.GONE) {
                super.onWindowVisibilityChanged(visibility);
            }
        }else{
            super.onWindowVisibilityChanged(visibility);
        }
    }

    /**
     * setWebContentsDebuggingEnabled is static, so enabling it affects every WebView in the
     * process. It runs only on API 19+ when either loader flag is set.
     */
    @SuppressLint("NewApi")
    private void enableDebugging() {
        if((MDConstants.ISAPPLOADER || MDConstants.PATH_MODULE) && Build.VERSION.SDK_INT >= 19) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    private void resetRefreshMode(){
        mdBrowser.setMode(Mode.NONE);
    }

    /**
     * true gives refresh mode BOTH and false gives NONE; mdBrowser must already be set.
     */
    public void setBounces(boolean enabled){
        if (enabled){
           mdBrowser.setMode(Mode.BOTH);
        }else{
            mdBrowser.setMode(Mode.NONE);
        }
    }

    /**
     * Reads a BuildConfig field by name. A missing (null) value, a lookup failure, or a value that
     * is not a Boolean (the cast throws and is caught) all yield false.
     */
    private boolean checkBuildConfig(String key){
        try {
            Object value = MDBuildConfigUtil.getBuildConfigValue(context, key);
            if (value == null){
                return false;
            }else{
               return (Boolean) MDBuildConfigUtil.getBuildConfigValue(context, key);
            }
        } catch (Exception e) {
            MDModlueUtil.log("getChecked异常：----->"+e.getLocalizedMessage());
            return false;
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    private void configureSettings(WebSettings settings)	{
        settings.setSavePassword(false);

       // When the flag is true, all file access is off. Otherwise file: URLs may load, but scripts
       // in them still cannot read other files or cross origins.
       if (checkBuildConfig("checkAllowFile")){
           settings.setAllowFileAccess(false);
           settings.setAllowFileAccessFromFileURLs(false);
           settings.setAllowUniversalAccessFromFileURLs(false);
       }else{
           settings.setAllowFileAccess(true);
           settings.setAllowFileAccessFromFileURLs(false);
           settings.setAllowUniversalAccessFromFileURLs(false);
       }
        settings.setDefaultTextEncodingName("utf-8");
        settings.setJavaScriptEnabled(true);

        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setAppCacheEnabled(false);
        settings.setMediaPlaybackRequiresUserGesture(false);

        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        // The geolocation database path stays the empty string when neither activity is set.
        String dir = "";
        if (null != mActivity){
            dir = mActivity.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        }else if (null != fActivity) {
            dir = fActivity.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        }
        settings.setGeolocationDatabasePath(dir);

        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setUserAgentString(userAgent);
        settings.setTextZoom(100);
        settings.setAppCachePath(getContext().getDir("cache", Context.MODE_PRIVATE).getPath());
        settings.setDatabasePath(getContext().getDir("database", Context.MODE_PRIVATE).getPath());

        // On API 21+, HTTPS pages may load HTTP sub-resources.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        // Returning true consumes the long press and suppresses the default text-selection
        // handling; returning false lets the WebView handle it.
        this.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return longClickEnabled;
            }
        });

        this.setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
        this.setHorizontalScrollBarEnabled(false);

        setWebChromeClient(new MDWebChromeClient() {
            @Override
            public boolean onShowFileChooser(android.webkit.WebView view,
                                                                                                    ValueCallback<Uri[]> filePathCallback,
                                                                                                    FileChooserParams fileChooserParams) {
                // On M+ the picker opens only if camera or storage permission is already granted.
                // Otherwise the callback receives null at once, because the WebView expects each
                // chooser request to end with onReceiveValue. Returning true marks the request as
                // handled here.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED ||
                            ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        showPickerDialog(filePathCallback);
                    } else {
                        filePathCallback.onReceiveValue(null);
                    }
                } else {
                    showPickerDialog(filePathCallback);
                }
                return true;
            }

            // The callback is kept in the static MDActivity.filePathCallback so the
            // activity-result path can deliver the chosen files. Cancelling the sheet delivers
            // null and clears the field.
            private void showPickerDialog(final ValueCallback<Uri[]> filePathCallback){
                MDActivity.filePathCallback = filePathCallback;
                final BottomSheetDialog dialog = new BottomSheetDialog(mActivity);
                dialog.setCancelable(true);
                View view = LayoutInflater.from(mActivity).inflate(MDResourcesUtil.getResLayoutID("dialog_shoose_photo"), null);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (MDActivity.filePathCallback != null) {
                            MDActivity.filePathCallback.onReceiveValue(null);
                            MDActivity.filePathCallback = null;
                        }
                    }
                });
                dialog.setContentView(view);
                dialog.show();
                // Each option starts an intent and then calls dismiss. Dismiss does not fire the
                // cancel listener, so the stored callback stays pending for the activity result.
                view.findViewById(MDResourcesUtil.getResIdID("ll_pick_album")).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pickAlbum();
                        dialog.dismiss();
                    }
                });
                view.findViewById(MDResourcesUtil.getResIdID("ll_pick_camera")).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        takePhoto();
                        dialog.dismiss();
                    }
                });
                view.findViewById(MDResourcesUtil.getResIdID("ll_pick_file")).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        uploadFile();
                        dialog.dismiss();
                    }
                });
            }

            @Override
            public View getVideoLoadingProgressView() {
                FrameLayout frameLayout = new FrameLayout(mActivity);
                frameLayout.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                return frameLayout;
            }
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                showCustomView(view, callback);
            }

            @Override
            public void onHideCustomView() {
                hideCustomView();
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Media-capture requests are shown to the user only on API 21+; on older versions
                // they are left unanswered here.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    confirmPermissionRequest(request);
                }
            }

            // Asks the user before granting camera or microphone access. OK grants every requested
            // resource; Cancel, back or an outside touch denies. With no activity to host the
            // dialog, the request is denied immediately.
            private void confirmPermissionRequest(final PermissionRequest request) {
                Context dialogContext = null != mActivity ? mActivity : fActivity;
                if (null == dialogContext) {
                    request.deny();
                    return;
                }
                new AlertDialog.Builder(dialogContext)
                        .setMessage(request.getOrigin() + " 请求使用摄像头或麦克风")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                request.grant(request.getResources());
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                request.deny();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                request.deny();
                            }
                        })
                        .show();
            }
        });

        // Cookies are configured before the web view client is installed. The client is also
        // stored so setProgress can reach it.
        this.setupCookies(this, settings);
        this.setWebViewClient(webViewClient = new MDWebViewClient(context));
        this.setDownloadListener(downloadListener);
    }

    private void setupCookies(WebView view, WebSettings settings) {

        // Allows cookies for file: URLs, and on API 21+ third-party cookies for this view.
        CookieManager.setAcceptFileSchemeCookies(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(view, true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
    }

    /**
     * Maps a name to an ActivityInfo constant, applies it to mActivity, and records it in
     * MDConstants.orientationMap under both "appOrientation" and "root". Unknown names change
     * nothing, and mActivity must be non-null.
     */
    public void setSreenOrientation(String small){
        if ("unknown".equals(small)){
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            MDConstants.orientationMap.put("appOrientation",ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            MDConstants.orientationMap.put("root",ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }else if ("portrait".equals(small)){
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            MDConstants.orientationMap.put("appOrientation",ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            MDConstants.orientationMap.put("root",ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }else if ("portraitUpsideDown".equals(small)){
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            MDConstants.orientationMap.put("appOrientation",ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            MDConstants.orientationMap.put("root",ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        }else if ("landscapeLeft".equals(small)){
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            MDConstants.orientationMap.put("appOrientation",ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            MDConstants.orientationMap.put("root",ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else if ("landscapeRight".equals(small)){
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            MDConstants.orientationMap.put("appOrientation",ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            MDConstants.orientationMap.put("root",ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        }
    }

    /**
     * Shows fullscreen content such as HTML5 video. A second request while one is showing is ended
     * at once through its own callback.
     */
    private void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // if a view already exists then immediately terminate the new one
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }

        // Store the view and its callback for later (to kill it properly)
        mActivity.getWindow().getDecorView();
        // The view is wrapped in a black, touch-swallowing container added on top of the decor
        // view. The status bar is then hidden and the screen forced to reverse landscape.
        FrameLayout contentView = (FrameLayout) mActivity.getWindow().getDecorView();
        customViewContainer = new TouchBlockingLayout(mActivity);
        customViewContainer.addView(view, matchParentParams);
        contentView.addView(customViewContainer, matchParentParams);
        customView = view;
        setStatusBarVisibility(false);
        customViewCallback = callback;
        setSreenOrientation("landscapeRight");

    }

    /**
     * Undoes showCustomView. The fields are cleared before onCustomViewHidden runs, so a new
     * request can be accepted. Orientation is set to portrait rather than restored to its earlier
     * value.
     */
    private void hideCustomView() {
        // Hide the custom view
        if (customView == null) {
            return;
        }

        setStatusBarVisibility(true);
        FrameLayout contentView  = (FrameLayout) mActivity.getWindow().getDecorView();
        contentView.removeView(customViewContainer);

        customViewContainer = null;
        customView = null;

        customViewCallback.onCustomViewHidden();

        // Show the content view
        setSreenOrientation("portrait");
        setVisibility(View.VISIBLE);
    }

    // Toggle the visibility of the status bar
    private void setStatusBarVisibility(boolean visible) {
        // setFlags masks on FLAG_FULLSCREEN only: visible clears the flag (value 0) and hidden
        // sets it, leaving other window flags untouched.
        int newVis = visible ? 0 : WindowManager.LayoutParams.FLAG_FULLSCREEN;
        mActivity.getWindow().setFlags(newVis, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Consumes every touch so taps on the fullscreen layer never reach the views beneath it.
     */
    static class TouchBlockingLayout extends FrameLayout {
        public TouchBlockingLayout(Context ctx) {
            super(ctx);
            setBackgroundColor(ctx.getResources().getColor(android.R.color.black));
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            return true;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back first leaves fullscreen, then steps back in page history, and only then falls
        // through to default handling. Returning true marks the key as handled.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (customView != null) {
                    hideCustomView();
                }else if (canGoBack()) {
                    goBack();
                } else {
                    return super.onKeyUp(keyCode, event);
                }
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Applies window parameters. Windows use windowBounces and frames use bounces; allowEdit
     * disables the long-press consumer. The background is set only when attached to a parent: the
     * parameter's bgColor first, then the app setting's windowBackground, otherwise white.
     */
    public void setWebivewInfo(WindowParam windowParam){

        setMdProgress(windowParam.progress);

        if (isWindow){
            setBounces(windowParam.windowBounces);
        }else{
            setBounces(windowParam.bounces);
        }
        setHeader(windowParam.header);

        setHorizontalScrollBarEnabled(windowParam.hScrollBarEnabled);
        setVerticalScrollBarEnabled(windowParam.vScrollBarEnabled);
        setSupportZoom(windowParam.scaleEnabled);
        longClickEnabled = !windowParam.allowEdit;
        if (null != getParent()){
            FragmentActivity fragmentActivity = null;
            if (null != mActivity){
                fragmentActivity = mActivity;
            }else if (null != fActivity){
                fragmentActivity = fActivity;
            }
            AppSetting appSetting = null;
            if (null != MDConfigLoad.loadConfigInfo(fragmentActivity)){
                appSetting = MDConfigLoad.loadConfigInfo(fragmentActivity).appSetting;
            }
            if (!MDTextUtil.isEmpty(windowParam.bgColor)){
                MDViewUtil.setViewBackground((View)this.getParent(),windowParam.bgColor);

            }else if (null != appSetting && !MDTextUtil.isEmpty(appSetting.windowBackground)){
                MDViewUtil.setViewBackground((View)this.getParent(),appSetting.windowBackground);
            }else{
                ((View) this.getParent()).setBackgroundColor(android.graphics.Color.WHITE);
            }
        }
    }

    /**
     * 将事件分发给指定 webview 中注册的回调
     */
    public void dispatchEvent(String eventName,String data,MDWebview mdWebview) {
        Log.i("dispatchEvent"," eventName "+eventName+"  data = "+data+"  webName = "+mdWebview.getName()+"  "+mdWebview.hashCode());
            HashMap<String, CallbackInfo> events = mdWebview.getEvents();
            if (null != events && events.containsKey(eventName)) {
                CallbackInfo info = events.get(eventName);
                info.data = data;
                mdWebview.excuteCallback(info);
            }
    }

    /**
     * Every callback registered for the event receives the same data, in registration order,
     * through the target view's excuteCallback.
     */
    public void dispatchEventList(String eventName,String data,MDWebview mdWebview) {
        Log.i("dispatchEvent"," eventName "+eventName+"  data = "+data+"  webName = "+mdWebview.getName()+"  "+mdWebview.hashCode());
        HashMap<String, List<CallbackInfo>> events = mdWebview.getEventsList();
        List<CallbackInfo> infos = new ArrayList<>();
        if (null != events && events.containsKey(eventName)) {
            List<CallbackInfo> callbackInfos = events.get(eventName);
            for (CallbackInfo info:callbackInfos){
                info.data = data;
                mdWebview.excuteCallback(info);
            }
        }
    }

    /**
     * Zoom support and the built-in zoom controls are always switched together.
     */
    private void setSupportZoom(boolean scaleEnabled){
        WebSettings webSettings=getSettings();
        if (scaleEnabled){
            webSettings.setSupportZoom(true);
            webSettings.setBuiltInZoomControls(true);
        }else{
            webSettings.setSupportZoom(false);
            webSettings.setBuiltInZoomControls(false);
        }
    }

    /**
     * Applies only the keys present, so {"bounces":true,"allowEdit":true} sets refresh mode BOTH
     * and longClickEnabled false and leaves everything else as it was. A wrongly typed value
     * throws, and the keys after it are skipped. "slidBackEnabled" requires mdWindow.
     */
    public void setWebviewAttr(JSONObject info){
        try {
            if (null != info){
                if (info.has("bounces")){
                    setBounces(info.getBoolean("bounces"));
                }
                if (info.has("bgColor")){
                    MDViewUtil.setViewBackground((View)this.getParent(),info.getString("bgColor"));
                }
                if (info.has("vScrollBarEnabled")){
                    setVerticalScrollBarEnabled(info.getBoolean("vScrollBarEnabled"));
                }
                if (info.has("hScrollBarEnabled")){
                    setHorizontalScrollBarEnabled(info.getBoolean("hScrollBarEnabled"));
                }
                if (info.has("scaleEnabled")){
                    setSupportZoom(info.getBoolean("scaleEnabled"));
                }
                if (info.has("allowEdit")){
                    longClickEnabled = !info.getBoolean("allowEdit");
                }
                if (info.has("slidBackEnabled")){
                    mdWindow.setSwipeBackEnable(info.getBoolean("slidBackEnabled"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onAttachedToWindow() {
        // The software layer is chosen before super runs, so the view attaches with that layer
        // when the window is not hardware accelerated.
        if(android.os.Build.VERSION.SDK_INT >= 11) {
            if(!isHardwareAccelerated()) {
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }
        super.onAttachedToWindow();
    }

    @Override
    public boolean isHardwareAccelerated(){
        return super.isHardwareAccelerated();
    }

    /**
     * Checks run in this order: destroyed, then a cached view with a widget path, then the
     * reBuildUrl hook, then the reWebview hook, then a direct load. Windows post loadUrlInternal,
     * while frames go through shouldOverrideUrlLoading, which also posts it except for the
     * fixed-scheme URLs.
     */
    @Override
	public void loadUrl(final String url) {
        if (isDestory)
            return ;
        if (isFromCache() && url.startsWith(MDWebPathUtil.URL_PATH_WIDGET)) {
            return;
        }

        if (MDConstants.reBuildUrl != null) {
            // When the rebuild hook exists it alone handles the load, and the URL it returns
            // replaces the original.
            MDConstants.reBuildUrl.loadUrl(url, new ReBuildUrlCallback() {
                @Override
                public void onSucess(final String url) {
                    if (isWindow) {
                        postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                loadUrlInternal(url);
                            }
                        }, 0);
                    } else {
                        shouldOverrideUrlLoading(url);
                    }
                }
            });
            return;
        }

        if (MDConstants.reWebview != null) {
            // After the reWebview hook completes, windows wait 230 ms instead of the next loop
            // pass.
            MDConstants.reWebview.loadWithCallback(this, new MDLoadCallback() {
                @Override
                public void onComplete() {
                    if (isWindow) {
                        postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                loadUrlInternal(url);
                            }
                        }, 230);
                    } else {
                        shouldOverrideUrlLoading(url);
                    }
                }
            });

        } else {
            if (isWindow) {
                postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        loadUrlInternal(url);
                    }
                }, 0);
            } else {
                shouldOverrideUrlLoading(url);
            }
        }
    }

    /**
     * Bypasses the hooks, the headers and the destroyed check.
     */
    public void superLoadUrl(String url){
        super.loadUrl(url);
    }

    /**
     * Not a WebViewClient override. URLs containing the fixed platform-API scheme go to an
     * external activity if one resolves; otherwise they are dropped silently. All other URLs are
     * posted so they load on a later pass of the UI loop.
     */
    public void shouldOverrideUrlLoading(final String url){
        if (url.contains("alipays://platformapi")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.resolveActivity(getContext().getPackageManager());
            if (null != mActivity){
                if (intent.resolveActivity(mActivity.getPackageManager())!=null) {
                    mActivity.startActivity(intent);
                }
            }else if (null != fActivity){
                if (intent.resolveActivity(fActivity.getPackageManager())!=null) {
                    fActivity.startActivity(intent);
                }
            }
        } else {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadUrlInternal(url);
                }
            }, 0);
        }
    }

    private void loadUrlInternal(String url) {
        // Checked again because this runs later from a posted runnable, possibly after destroy.
        if (!isDestory) {
            super.loadUrl(url, header);
        }
    }

    @Override
    public void destroy() {
        // The flag is set before teardown so any runnables already posted skip their load.
        isDestory = true;
        removeAllViews();
        super.destroy();
    }

	public MDWindow getMDWindow() {
		return mdWindow;
	}

    public MDActivity getActivity(){
        return mActivity;
    }

    public FragmentActivity getFActivity(){
        return fActivity;
    }

	public HashMap<String, CallbackInfo> getEvents() {
		return events;
	}

    public HashMap<String, List<CallbackInfo>> getEventsList() {
        return eventsList;
    }

    public void addEvent(String event, String callbackId) {
        if (null == events) {
            events = new HashMap<>();
        }
        CallbackInfo info = new CallbackInfo();
        info.callbackId = callbackId;
        events.put(event, info);
    }

    /**
     * Appends to the event's list. Registering the same callback id twice adds it twice, so it
     * then fires twice per dispatch.
     */
    public void addEventList(String event, String callbackId) {
        if (null == eventsList) {
            eventsList = new HashMap<>();
        }
        CallbackInfo info = new CallbackInfo();
        info.callbackId = callbackId;
        List<CallbackInfo> callbackInfos = new ArrayList<>();
        if (eventsList.containsKey(event)){
            callbackInfos = eventsList.get(event);
        }
        callbackInfos.add(info);
        eventsList.put(event, callbackInfos);
    }

    /**
     * Drops every callback registered for the event at once.
     */
    public void removeEventList(String event){
        if (null != eventsList){
            eventsList.remove(event);
        }
    }

    public void removeEvent(String event) {
        if (null != events) {
            events.remove(event);
        }
    }

    /**
     * Lists only the names in the single-callback map, in HashMap order, for example
     * ["resume","pause"]; with none registered it returns "[]".
     */
    public String getEventListeners() {
        JSONArray names = new JSONArray();
        if (null != events) {
            for (String s : events.keySet()) {
                names.put(s);
            }
        }
        return names.toString();
	}

    /**
     * Passes the id, data and error strings to ScriptUtil, which runs the page-side callback.
     */
    public void excuteCallback(CallbackInfo info) {
        ScriptUtil.evaluateCallback(this, new String[]{info.callbackId, info.data, info.error});
    }

    /**
     * Same call as excuteCallback; this method does no thread switching itself.
     */
    public void excuteCallbackOnMainThread(CallbackInfo info) {
        ScriptUtil.evaluateCallback(this, new String[]{info.callbackId, info.data, info.error});
    }

    public String getPageParams() {
        return pageParams;
    }

    public void setPageParams(String pageParams) {
        this.pageParams = pageParams;
    }

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setHeader(Map<String, String> header) {
		this.header = header;
	}

	public boolean isFromCache() {
		return fromCache;
	}

	public void setFromCache(boolean fromCache) {
		this.fromCache = fromCache;
	}

	public boolean isWindow() {
		return isWindow;
	}

	public void setWindow(boolean isWindow) {
		this.isWindow = isWindow;
	}

	/**
     * 向页面写入 window / frame 的相关信息
     */
    public void onPageFinished() {
        // A window writes its own name and size. A frame writes its own name and size plus the
        // parent window's name and main-browser size, which requires mdWindow. Both write
        // pageParam, and appParam requires mActivity.
        if (isWindow) {
            ScriptUtil.setInfo(this, "winName", this.name);
            ScriptUtil.setInfo(this, "winWidth", toRelativeString(frameWidth));
            ScriptUtil.setInfo(this, "winHeight", toRelativeString(frameHeight));
        }else{
            ScriptUtil.setInfo(this, "frameName", this.name);
            ScriptUtil.setInfo(this, "winName", mdWindow.getMainWebview().getName());
            ScriptUtil.setInfo(this, "winWidth", toRelativeString(mdWindow.getMainMDBrowser().getWidth()));
            ScriptUtil.setInfo(this, "winHeight", toRelativeString(mdWindow.getMainMDBrowser().getHeight()));
            ScriptUtil.setInfo(this,"frameWidth",toRelativeString(frameWidth));
            ScriptUtil.setInfo(this,"frameHeight",toRelativeString(frameHeight));
        }
        ScriptUtil.setInfo(this, "pageParam", this.pageParams);
        ScriptUtil.setInfo(this,"appParam",mActivity.getSchemeData());

    }

    /**
     * 转换相对宽高
     */
    private String toRelativeString(int wh) {
        // Converts pixels with MDNativeUtils using the application context, preferring mActivity;
        // it returns null when neither activity is set.
        if (mActivity != null) {
            return String.valueOf(MDNativeUtils.getRelativeWH(wh, mActivity.getApplicationContext()));
        }else if (fActivity != null){
            return String.valueOf(MDNativeUtils.getRelativeWH(wh, fActivity.getApplicationContext()));
        }
        return null;
    }

    public int getFrameWidth() {
        return frameWidth;
    }

    public void setFrameWidth(int frameWidth) {
        this.frameWidth = frameWidth;
    }

    public int getFrameHeight() {
        return frameHeight;
    }

    public void setFrameHeight(int frameHeight) {
        this.frameHeight = frameHeight;
    }

    public MDProgress getMdProgress() {
        return mdProgress;
    }

    public void setMdProgress(MDProgress mdProgress) {
        this.mdProgress = mdProgress;
    }

	@SuppressWarnings("deprecation")
	private void removeLegacyJsInterfaces() {
		// Acts only on API 11 through 18; on all other versions it returns without removing
		// anything.
		if (Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB||Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
			return;
		}
		removeJavascriptInterface("searchBoxJavaBridge_");
		removeJavascriptInterface("accessibility");
		removeJavascriptInterface("accessibilityTraversal");
	}

    /**
     * Forwards the value to the web view client created in configureSettings.
     */
    public void setProgress(int progress) {
        webViewClient.setProgress(progress);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // The base class handles the event first. Gesture tracking runs only when the view is
        // clickable and mActivity is set.
        boolean result = super.onTouchEvent(motionEvent);

        if (isClickable() && mActivity != null){
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchDownX = motionEvent.getX();
                    touchDownY = motionEvent.getY();
                    touchDownTime = motionEvent.getEventTime();
                    touchMoved = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    touchMoved = isTouchMoved(motionEvent);
                    break;
                case MotionEvent.ACTION_UP:
                    final float mUpX = motionEvent.getX();
                    final float mUpY = motionEvent.getY();
                    long time = motionEvent.getEventTime();
                    float xt = Math.abs(touchDownX - mUpX);
                    float yt = Math.abs(touchDownY - mUpY);

                    long cht = time-touchDownTime;
                    String topWindowName = mActivity.getMdFragmentManager().getTopWindowName();
                    // Each direction is tested on its own and needs more than 100 px of travel in
                    // under 2000 ms. A down at (50,300) and up at (200,260) after 400 ms gives
                    // xt=150 and yt=40, so only "swiperight" fires; a long diagonal can fire two
                    // events.
                    if (touchDownX < mUpX && xt > (float) 100 && cht<2000) {
                        //右滑
                        mActivity.getMdFragmentManager().dispatchEvent("swiperight", topWindowName);
                    }
                    if (touchDownX > mUpX && xt > (float) 100 && cht<2000) {
                        //左滑
                        mActivity.getMdFragmentManager().dispatchEvent("swipeleft", topWindowName);
                    }
                    if (touchDownY < mUpY && yt > (float) 100  && cht<2000) {
                        //下滑
                        mActivity.getMdFragmentManager().dispatchEvent("swipedown", topWindowName);
                    }
                    if (touchDownY > mUpY && yt > (float) 100 && cht<2000) {
                        //上滑
                        mActivity.getMdFragmentManager().dispatchEvent("swipeup", topWindowName);
                    }
                break;
            }
        }
        // A clickable view reports the event as consumed even when the base class did not, so the
        // rest of the gesture keeps arriving here.
        return result || isClickable();
    }

    /**
     * Sticky: once the pointer has moved more than 10 px on either axis, the flag stays true until
     * the next ACTION_DOWN.
     */
    private boolean isTouchMoved(MotionEvent event){
        return touchMoved
                || Math.abs(event.getX() - touchDownX) > 10
                || Math.abs(event.getY() - touchDownY) > 10;
    }

    /**
     * Downloads are handed to whichever app handles ACTION_VIEW for the URL; the other parameters
     * are ignored. If no app resolves, a toast is shown.
     */
    private DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            try{
                context.startActivity(i);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, "无可用浏览器，请安装浏览器", Toast.LENGTH_SHORT).show();
            }
        }
    };

//    滑动监听事件
    public View.OnScrollChangeListener listener;

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mActivity == null) {
            return;
        }

        // Content height is scaled to screen pixels and compared with the bottom edge of the
        // visible area.
        float contentHeight = getContentHeight()*getScale();
        float currentHeight = getHeight()+getScrollY();

        String topWindowName = mActivity.getMdFragmentManager().getTopWindowName();
        // A bottom threshold of 0 is raised to 1 globally. For example, content 2000, view height
        // 800 and scrollY 1199.5 give a gap of 0.5 < 1, so "scrolltobottom" fires. It fires again
        // on every scroll while inside the threshold.
        if (MDConstants.THRESHOLDBOTTOM == 0){
            //避免微小的误差
            MDConstants.THRESHOLDBOTTOM = 1;
            if (Math.abs(contentHeight-currentHeight)<MDConstants.THRESHOLDBOTTOM)
                mActivity.getMdFragmentManager().dispatchEvent("scrolltobottom", topWindowName);
        }else if (MDConstants.THRESHOLDBOTTOM >= 1){
            if (Math.abs(contentHeight-currentHeight)<MDConstants.THRESHOLDBOTTOM)
                mActivity.getMdFragmentManager().dispatchEvent("scrolltobottom", topWindowName);
        }

        // "scrolltotop" fires on each scroll while scrollY is at or below THRESHOLDTOP; a negative
        // threshold disables it.
        if (MDConstants.THRESHOLDTOP >=0){
            if (getScrollY()<=MDConstants.THRESHOLDTOP)
                mActivity.getMdFragmentManager().dispatchEvent("scrolltotop", topWindowName);
        }
    }

    /**
     * Output location handed to the camera by takePhoto; being static, it outlives this instance
     * across the activity round trip.
     */
    public static Uri imageUri;

    /**
     * Offers only images, with the result returned under CHOOSE_REQUEST; it does nothing without
     * mActivity.
     */
    private void pickAlbum() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        Intent wrapperIntent = Intent.createChooser(intent, null);
        if (mActivity != null) {
            mActivity.startActivityForResult(wrapperIntent, MDActivity.CHOOSE_REQUEST);
        }
    }

    /**
     * On N+ the file is exposed through a FileProvider with the authority package name +
     * ".fileProvider", because file: URIs passed to other apps are rejected from that version on.
     * The read-grant flag lets the camera app use the URI.
     */
    private void takePhoto() {
        Intent intent = new Intent();
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //添加这一句表示对目标应用临时授权该Uri所代表的文件
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        //启动拍照程序
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);

        // The file name comes from the current thread's CPU time in milliseconds, placed in the
        // app's private files directory.
        File file = new File(mActivity.getFilesDir() + "/" +SystemClock.currentThreadTimeMillis() + ".jpg");
        imageUri = Uri.fromFile(file);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            imageUri = FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".fileProvider",  file);
        }

        intent.putExtra(MediaStore.EXTRA_OUTPUT,imageUri);
        if (mActivity != null) {
            mActivity.startActivityForResult(intent, MDActivity.PHOTO_REQUEST);
        }
    }

    /**
     * Accepts any openable file type, with the result returned under REQUEST_CODE_ALBUM; mActivity
     * must be set.
     */
    public void uploadFile(){
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            mActivity.startActivityForResult(Intent.createChooser(i, "Image Chooser"), MDActivity.REQUEST_CODE_ALBUM);

    }



    /**
     * Forwards a page's module call to the ModuleBridge created in initView.
     */
    public void dispathMethod(String event , String methodName, String options,String callbackId){
        mdModuleManager.dispatch(event, methodName, options, callbackId);
    }


}
