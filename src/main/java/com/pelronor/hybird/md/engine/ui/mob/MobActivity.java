/*
 * Hosts a micro-app on top of BaseLoadedFinish in one of two modes, chosen in onCreate from the
 * LunchModelTypeWhat extra. Values 2 and 4 inflate a plain browser layout with its own toolbar and
 * load one MDWebview. Any other value parses the paramsWhat extra, builds a container and overlay
 * frame, and waits for state callbacks from the MicroAppUpdater held in launcher. Those callbacks
 * pass a ConfigInfo to applyConfig, which sets orientation, bars, fullscreen and a shake listener,
 * then opens the root window through startMobWindow. launcher must exist before either mode runs.
 * onDestroy tears it down, resets static state in MDConstants and MDWebPathUtil, and sends restart
 * or start-new broadcasts.
 */
package com.pelronor.hybird.md.engine.ui.mob;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.pelronor.UserSdk;
import com.pelronor.LoaderSdk;
import com.pelronor.BackPressHandler;
import com.pelronor.EngineManager;
import com.pelronor.EngineModule;
import com.pelronor.MicroAppUpdater;
import com.pelronor.StateListener;
import com.pelronor.SdkCallback;
import com.pelronor.WdgVersionStore;
import com.pelronor.ScriptUtil;
import com.pelronor.LocalActions;
import com.pelronor.ViewFactory;
import com.pelronor.ShakeDetector;
import com.pelronor.AppLoaderState;
import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.bridge.OrientationSubmit;
import com.pelronor.hybird.md.engine.context.ActivityLifecycleListener;
import com.pelronor.hybird.md.engine.entity.ConfigInfo;
import com.pelronor.hybird.md.engine.entity.MDProgress;
import com.pelronor.hybird.md.engine.entity.NavigationBar;
import com.pelronor.hybird.md.engine.entity.WindowAnimation;
import com.pelronor.hybird.md.engine.entity.WindowParam;
import com.pelronor.hybird.md.engine.ui.BaseLoadedFinish;
import com.pelronor.hybird.md.engine.ui.SplashActivity;
import com.pelronor.hybird.md.engine.ui.mob.lunch.widget.WidgetParams;
import com.pelronor.hybird.md.engine.util.DensityUtil;
import com.pelronor.hybird.md.engine.util.MDConfigLoad;
import com.pelronor.hybird.md.engine.util.MDConstants;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.util.MDJsonUtil;
import com.pelronor.hybird.md.engine.util.MDNativeUtils;
import com.pelronor.hybird.md.engine.util.MDResourcesUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.util.MDWebPathUtil;
import com.pelronor.hybird.md.engine.util.PermissionUtils;
import com.pelronor.hybird.md.engine.webview.MDBrowserCache;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.md.engine.window.MDWindow;
import com.pelronor.immersionbar.ImmersionUtils;
import com.pelronor.mdmodule.R;
import com.pelronor.Logger;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Set;

/**
 * MDMobileFrame启动类.
 */
public class MobActivity extends BaseLoadedFinish implements View.OnClickListener,BackPressHandler,OrientationSubmit {
	public static final int TYPE_DEFAULT = 1; // 默认启动页的界面
	FrameLayout rootLayout;
	/**
	 * Inner layer of rootLayout, given id 65537, the same value that setContainerViewId reports.
	 */
	private FrameLayout containerLayout;
	/**
	 * Created first in onCreate and set to null in onDestroy, which is why most callers test it
	 * before use.
	 */
	private MicroAppUpdater launcher;
	/**
	 * Parsed from the paramsWhat extra by handleIntentParams. When its jumpUpdate flag is set,
	 * startLaunchFlow reads the config at once instead of waiting for launcher states.
	 */
	private WidgetParams widgetParams;;
	/**
	 * Set only when the launch intent's action is "jpush"; handleSplashFinish forwards it to the
	 * root window's webview.
	 */
	private String jpushData=null;
	Handler mainHandler = new Handler();
	/**
	 * True in browser mode (LunchModelTypeWhat 2 or 4). It keeps the launcher view out of
	 * overlayLayout, and handleBackPress returns it.
	 */
	private boolean skipLaunch =false;
	/**
	 * Copied from the launcher's autoProcess flag in states 0 and 3. onPageLoadFish only calls
	 * startLoad while it is true.
	 */
	private boolean autoLoad=true;
	/**
	 * Set by launcher state 1 just before finishing, so that onDestroy sends the restart
	 * broadcast.
	 */
	private boolean restartRequested=false;
	/**
	 * Top layer of rootLayout, created only when launcher exists, so it stays null in browser
	 * mode. Launcher views and the toolbar are added here.
	 */
	FrameLayout overlayLayout;
	/**
	 * Built by startMobWindow as "mob" plus the app identifier or alias. clearBrowserCache uses it
	 * as the cache key.
	 */
	private String windowName;
	/**
	 * Registered for LocalActions.ACTION_LOADED when the launcher reaches state 3. It unregisters
	 * itself after its first delivery.
	 */
	LoadedReceiver receiver = new LoadedReceiver();
	//自定义 ToolBar
	TextView title ;
	ImageButton back ;
	ImageButton close ;
	View toolbar;
	private ProgressBar progressbar;
	private MDWebview webview=null;
	RelativeLayout backlayout = null;
	RelativeLayout closelayout = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
         // Has to come before super.onCreate and any setContentView, because Android rejects
         // feature requests once content is added.
         requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// The theme id is found by name at runtime and applied before any layout is set.
		int resIdID = MDResourcesUtil.getResStyleID("splashTheme");
		setTheme(resIdID);//设置默认主题
		fixOrientationBug();
		// If the engine cannot start, a failure toast is shown and the activity closes before any
		// layout is built. The rest of onCreate runs only after initEngine returned normally.
		try {
			initLauncher();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this,"加载失败", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		//处理传递对象
		if(getIntent().getExtras().getInt("LunchModelTypeWhat") == 2||getIntent().getExtras().getInt("LunchModelTypeWhat") == 4){
			skipLaunch =true;
			setMainLayout();
			initViews();
		}else{
			handleIntentParams();
			buildRootLayout();
			startLaunchFlow();
		}

	}


	/**
	 * 解决 Activity是透明主题时，设置方向报错问题
	 */
	public void fixOrientationBug()
	{
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && isTranslucentActivity())
		{
			// 8.0操作系统，透明主题的Activity，设置setRequestedOrientation会抛出异常，100%百分出现(即使在setRequestedOrientation方法上抛出异常，setRequestedOrientation的执行还是没有效果，所以这里需要重置requestedOrientation)
			resetScreenOrientation();
		}
	}

	@Override
	public boolean handleBackPress() {
		// Returns skipLaunch, so this is true only in browser mode.
		return skipLaunch;
	}

	/**
	 * 重置requestedOrientation
	 */
	private boolean resetScreenOrientation()
	{
		try
		{
			// Reads the private mActivityInfo field of Activity by reflection and sets its
			// screenOrientation to unspecified. Any reflection failure is printed and returns
			// false, leaving the orientation as it was.
			Field mActivityInfoField = Activity.class.getDeclaredField("mActivityInfo");
			mActivityInfoField.setAccessible(true);
			ActivityInfo mActivityInfo = (ActivityInfo) mActivityInfoField.get(this);
			mActivityInfo.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
			mActivityInfoField.setAccessible(false);
			return true;
		} catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 判断Activity是否透明主题
	 *
	 * @return
	 */
	private boolean isTranslucentActivity()
	{
		boolean isTranslucent = false;
		try
		{
			// Fetches the internal Window styleable array by reflection and resolves it against
			// this activity's theme. The resulting TypedArray goes to the static
			// ActivityInfo.isTranslucentOrFloating, called with a null receiver. If any step
			// throws, the result stays false and the activity counts as opaque.
			Class<?> styleClass = Class.forName("com.android.internal.R$styleable");
			Field windowStyleField = styleClass.getField("Window");
			int[] windowStyleable = (int[]) windowStyleField.get(null);
			TypedArray ta = obtainStyledAttributes(windowStyleable);

			Method isTranslucentOrFloatingMethod = ActivityInfo.class.getMethod("isTranslucentOrFloating", TypedArray.class);
			isTranslucentOrFloatingMethod.setAccessible(true);
			isTranslucent = (boolean) isTranslucentOrFloatingMethod.invoke(null, ta);
			isTranslucentOrFloatingMethod.setAccessible(false);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return isTranslucent;
	}

	@Override
	public void setRequestedOrientation(int requestedOrientation)
	{
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && isTranslucentActivity())
		{
			//do nothing 8.0操作系统，透明主题的Activity，此时直接return，需要重置在onCreate方法调用后，重置requestedOrientation
		} else
		{
			super.setRequestedOrientation(requestedOrientation);
		}
	}
	/***
	 * 启动流程
	 */
	private void startLaunchFlow() {
		// 启动引擎失败
		if (launcher == null) {
			return;
		}
		// 首次引导页是否需要检查更新一次
		if (widgetParams != null && widgetParams.jumpUpdate && launcher != null) {
			ConfigInfo configInfo = launcher.getConfigInfo();
			if (configInfo == null) {
				// 依赖于 AppUpdater 的更新界面,去更新
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						launcher.attachActivity(MobActivity.this);
					}
				});
				return;
			}
			applyConfig(configInfo);
		} else {
			// Otherwise the activity waits on launcher states. States 0 and 3 apply the config,
			// and state 3 also attaches the launcher view and listens for ACTION_LOADED. State 2
			// just finishes, and state 1 finishes with restartRequested set.
			launcher.addStateListener(new StateListener() {
				// onFinish only posts its toast while this reference still resolves to an
				// activity.
				WeakReference<Activity> activityRef = new WeakReference<Activity>(MobActivity.this);

				@Override
				public void onStateChanged(int state, final boolean autoProcess) {
					switch (state) {
						case 0:
						case 3:
							// autoLoad is recorded before the null-config check, so it takes
							// effect even when the launcher is attached instead of the config
							// being applied.
							autoLoad = autoProcess;
							if (launcher != null) {
								final ConfigInfo configInfo = launcher.getConfigInfo();
								if (configInfo == null) {
									// 依赖于 AppUpdater 的更新界面,去更新
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											launcher.attachActivity(MobActivity.this);
										}
									});

									return;
								}
							if(state == 3){
									if (launcher != null && !skipLaunch) {
										launcher.attachToContainer(MobActivity.this, overlayLayout);
									}
									//注册广播
								LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(MobActivity.this);

								IntentFilter filter = new IntentFilter();
								filter.addAction(LocalActions.ACTION_LOADED);
								localBroadcastManager.registerReceiver(receiver, filter);
							}

								applyConfig(configInfo);
							}

							break;
						case 2:
							finish();
							break;
						case 1:
							restartRequested=true;
							finish();
							break;
					}
				}

				@Override
				public void onCancel() {
					// On cancel the launcher view goes into overlayLayout, except in browser mode
					// where no overlay exists.
					if (launcher != null && !skipLaunch) {
						launcher.attachToContainer(MobActivity.this, overlayLayout);
					}
				}

				@Override
				public void onFinish() {

					// The toast and resumeEngine run through mainHandler on the main thread,
					// whatever thread delivered onFinish.
					if (activityRef.get() != null) {
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(activityRef.get(), "加载失败", Toast.LENGTH_SHORT).show();
								if (launcher != null) {
									launcher.resumeEngine();
								}
							}
						});
					}
				}
			}, true);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// After the default handling, the results are passed on to PermissionUtils.
		PermissionUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
	}



	private void initLauncher() throws Exception {
		// launcher is assigned before initEngine runs. After a failure it is therefore still
		// non-null, and onDestroy calls destroy and release on it.
		launcher = new MicroAppUpdater();
		launcher.initEngine(getApplication(),this, getIntent());
	}

	// 解析传递过来的参数
	private void handleIntentParams() {
		Intent startIntent = getIntent();
		if(startIntent==null){
			return;
		}
		// Only an intent whose action is exactly "jpush" carries jpushData. The value is logged
		// and kept for handleSplashFinish.
		if (!TextUtils.isEmpty(startIntent.getAction()) &&
				startIntent.getAction().equals("jpush")) {


			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				jpushData = bundle.getString("jpushData");
			}
			Logger.log("", 1, jpushData, 0);
		}
		// paramsWhat is a JSON string used twice here: whole, into WidgetParams, and for its
		// "params" object, whose entries are each stored as strings in WdgVersionStore. For
		// example, {"params":{"v":3}} stores key "v" with value "3".
		String paramsWhat =startIntent.getStringExtra("paramsWhat");
		if(!TextUtils.isEmpty(paramsWhat)){
			widgetParams = MDJsonUtil.fromJson(paramsWhat,WidgetParams.class);
		}
		JSONObject paramObject = TextUtils.isEmpty(paramsWhat) ? null : JSONObject.parseObject(paramsWhat).getJSONObject("params");
		if(paramObject!=null){
			for (String key : paramObject.keySet()) {
				String value = paramObject.get(key).toString();
				WdgVersionStore.getInstance(this).putString(this,key,value);
			}
		}
	} 
	
	private void setMainLayout(){
		// The browser-mode layout, looked up by name. initViews finds every view by id, so this
		// layout must be set first.
		setContentView(MDResourcesUtil.getResLayoutID("mainacitivity"));
	}
	public void initViews() {
		webview = (MDWebview)findViewById(MDResourcesUtil.getResIdID("webView"));
		progressbar=(ProgressBar)findViewById(MDResourcesUtil.getResIdID("progressBar"));
		// Publishes this activity in the static MDConstants.mActivity. The webview later joins the
		// shared MDConstants.webviewList, which onDestroy clears.
		MDConstants.mActivity=this;
		webview.setActivity(this);
		backlayout= (RelativeLayout)findViewById(  MDResourcesUtil.getResIdID("backlayout"));
		back=(ImageButton)findViewById( MDResourcesUtil.getResIdID("ivToolbarBack"));
		closelayout= (RelativeLayout)findViewById( MDResourcesUtil.getResIdID("closelayout"));
		close=(ImageButton)findViewById( MDResourcesUtil.getResIdID("ivClose"));
		title = (TextView)findViewById(  MDResourcesUtil.getResIdID("web_title"));
		// The title starts from the oogeNameWhat extra. The chrome client later replaces it with
		// the title extra or the page's own title.
		title.setText(getIntent().getExtras().getString("oogeNameWhat"));
		//处理URL加载的问题
		String weburl = "";
		// Mode 2 loads the launcher config's defaultSrc; mode 4 loads the OutSideUrl extra.
		if(getIntent().getExtras().getInt("LunchModelTypeWhat") == 2){
			weburl = launcher.getConfigInfo().defaultSrc;
		}else{
			weburl = getIntent().getExtras().getString("OutSideUrl");
		}
		webview.loadUrl(weburl);
		// The contains check keeps the shared list free of duplicates.
		if (!MDConstants.webviewList.contains(webview)) {
			MDConstants.webviewList.add(webview);
		}
		initWebChromeClient();
		backlayout.setOnClickListener(this);
		back.setOnClickListener(this);
		closelayout.setOnClickListener(this);
		close.setOnClickListener(this);
	}

	private void initWebChromeClient(){
		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String titles) {
					super.onReceivedTitle(view, titles);
					// A non-empty title extra always wins over the title the page reports.
					String 	title= getIntent().getExtras().getString("title");
					if(TextUtils.isEmpty(title)){
						MobActivity.this.title.setText(titles);
					}else{
						MobActivity.this.title.setText(title);
					}

			}
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The bar hides at 100 and otherwise shows the current value. For example,
				// progress 40 makes it visible at 40.
				if (newProgress == 100) {
					progressbar.setVisibility(View.GONE);
				} else {
					progressbar.setVisibility(View.VISIBLE);
					progressbar.setProgress(newProgress);
				}
			}
		});

	}


	@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Back first walks the webview history, switching to cache-first loading so earlier
			// pages are served from cache when present. With no history it finishes the activity.
			// Without a webview (micro-app mode) only the default handling runs.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if(webview ==null){
					return super.onKeyDown(keyCode, event);
				}
				if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
					//返回时优先使用缓存
					webview.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_CACHE_ELSE_NETWORK);
					webview.goBack();
					return true;
				}
				finish();
			}
		return super.onKeyDown(keyCode, event);
	}

	private void buildRootLayout() {
		// rootLayout stacks containerLayout, an optional image, then overlayLayout, which is added
		// last and so sits on top.
		rootLayout = ViewFactory.createFrameLayout(getApplicationContext());
		rootLayout.setBackgroundColor(Color.TRANSPARENT);
		rootLayout.setId(65538);
		containerLayout = ViewFactory.createFrameLayout(getApplicationContext());
		containerLayout.setId(65537);
		rootLayout.addView(containerLayout);
		// The icon_test image is 50dp square, pinned to the top right, and added only when
		// EngineManager reports foreground.
		if (EngineManager.getInstance().isForeground()) {
			ImageView imageView = new ImageView(this);
			imageView.setImageResource(MDResourcesUtil.getResDrawableID("icon_test"));
			imageView.setAdjustViewBounds(true);
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(DensityUtil.dip2px(this, 50), DensityUtil.dip2px(this, 50));
			layoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
			rootLayout.addView(imageView, layoutParams);
		}
		if (launcher != null) {
			overlayLayout = new FrameLayout(this);
			overlayLayout.setLayoutParams(
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			overlayLayout.setId(65539);
			rootLayout.addView(overlayLayout);
		}

		// The keyboard starts hidden, and the window resizes to fit it once it is shown.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		setContentView(rootLayout);
	}

	// View 设置
	private void addToolbarView() {
		ConfigInfo info = launcher.getConfigInfo();
		// The toolbar is created once and only when a config exists. With statusBarAppearance on,
		// its topMargin is the status bar height passed through dip2px.
		if (toolbar == null && info!=null) {
			toolbar = launcher.createView(this);
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			if (info.appSetting.statusBarAppearance) {
				layoutParams.topMargin = DensityUtil.dip2px(this, MDNativeUtils.getStatusBarHeight(this));
			}
			toolbar.setPadding(0,0,DensityUtil.dip2px(this, 10),0);
			overlayLayout.addView(toolbar, layoutParams);
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only the local-notification action is handled: its extra string is dispatched as a
		// notifyclicked event.
		if ("com.pelronor.sendLocalNotification".equals(intent.getAction())) {
		    String extra=intent.getStringExtra("extra");
		    getMdFragmentManager().dispatchEvent("notifyclicked", extra);
        }
	}

	void registerLifecycleListener() {
		// Makes this activity visible when a SplashActivity is destroyed; stop events are ignored.
		EngineManager.getInstance().addLifecycleListener(new ActivityLifecycleListener() {
			@Override
			public void onActivityStopped(Activity activity) {

			}

			@Override
			public void onActivityDestroyed(Activity activity) {
				if (activity instanceof SplashActivity) {
					//SplashActivity 销毁的时候展示MobActivity
					MobActivity.this.setVisible(true);
				}
			}
		});
	}

	public View getToolbar(){
		return toolbar;
	}

	private void startMobWindow(ConfigInfo configInfo){
		WindowParam windowParam = new WindowParam();
		String appIdentifier = launcher.getAppIdentifier();
		// For example, identifier "abc" gives "mobabc". An empty identifier falls back to the
		// alias.
		if (!TextUtils.isEmpty(appIdentifier)) {
			windowName = "mob" + appIdentifier;
		} else {
			windowName = "mob" + launcher.getAlias();
		}
		windowParam.name = windowName;
		if (configInfo != null) {
			windowParam.url = configInfo.defaultSrc;
			// realUrl is the native path of defaultSrc. Sliding back is turned off, and the window
			// opens with a fade animation.
			windowParam.realUrl = MDWebPathUtil.getUrlNativePath(this, configInfo.defaultSrc, null);
			windowParam.slidBackEnabled=false;
			windowParam.mdpageParams=configInfo.appParam;
			//动画 初始为fade
			WindowAnimation animation=new WindowAnimation();
			animation.setType("fade");
			windowParam.animation=animation;
			// The paramsWhat extra must be valid JSON here. It is parsed again for optional
			// navigationBar and progress objects, each converted by MDGsonUtil into its entity.
			JSONObject jsonObject = JSONObject.parseObject(getIntent().getStringExtra("paramsWhat"));
			if(jsonObject.containsKey("navigationBar")){
				windowParam.navigationBar = MDGsonUtil.getInstance().<NavigationBar>fromJson(jsonObject.getString("navigationBar"),NavigationBar.class);
			}
			if(jsonObject.containsKey("progress")){
				windowParam.progress = MDGsonUtil.getInstance().<MDProgress>fromJson(jsonObject.getString("progress"),MDProgress.class);
			}
			setSchemeData(configInfo.appParam);
		}
		// startWindow runs even with a null config, and then only the name is set.
		startWindow(windowParam);
	}

	/**
	 * 移除当前窗口的浏览器缓存
	 */
	private void clearBrowserCache() {
		final MDWindow window = getTopWindow();
		// Nothing is removed when no top window exists. Otherwise the cache entry keyed by
		// windowName is removed, with the name used for both arguments.
		if (window==null){
			return;
		}
		final String name = windowName;
		MDBrowserCache.removeCahceMDBrowser(name, name);

	}
	
	  /* 
     * 释放主framewebView 和所有component vm内存
     */
    public static void destroyWebView(MDWebview wv) {
    	// wv must be non-null, since isDestory is read first. An already destroyed webview returns
    	// at once. Otherwise every module from its manager is cleaned, then the view is detached
    	// from its parent, emptied and destroyed.
    	if(wv.isDestory){
    		return;
    	}
    	// 销毁所有module内存
		HashMap<String, MDModule> modleList = wv.getMdModleManager().getModules();
		Set<String> keySet = modleList.keySet();
		if(keySet!=null){
			for(String key:keySet){
				MDModule modle =modleList.get(key);
				modle.clean();
			}
		}
        if (wv != null) {
  		    // 这里确保webview child可以注册后finish时可以释放
            ViewParent wvParent = wv.getParent();
            if (wvParent != null) {
                ((ViewGroup) wvParent).removeView(wv);
            }
            wv.removeAllViews();
            wv.destroy();
        }
    }

	@Override
	public void submit(int requestedOrientation) {
		// Bridge requests go through the overridden setRequestedOrientation, so on API 26
		// translucent activities they are dropped.
		setRequestedOrientation(requestedOrientation);
	}

	@Override
	public void onPageLoadFish() {
		// One second after the page reports it has loaded, startLoad runs, but only if autoLoad is
		// still true. finish removes the pending callback through delayHandler.
		delayHandler= new Handler();
		delayHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				//判断有加载项，开始加载
				if(autoLoad){
					startLoad();
				}
			}
		},1000);

	}
	public void startLoad(){
		if(launcher!=null){
			launcher.attachToActivity(this);
		}
	}

	@Override
	public void onPageLoadError() {
		// A load error attaches the launcher straight away, with no delay and no autoLoad check.
		if(launcher!=null){
			launcher.attachToActivity(this);
		}
	}

	class LoadedReceiver extends BroadcastReceiver {


		@Override
		public void onReceive(Context context, Intent intent) {
			// Attaches the launcher on the first ACTION_LOADED broadcast, then unregisters so
			// later broadcasts do nothing.
			launcher.attachToActivity(MobActivity.this);
			LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(MobActivity.this);
			localBroadcastManager.unregisterReceiver(receiver);
		}
	}

	private ConfigInfo loadLocalConfig() {
		// Returns null while an app-loader build is not ready; otherwise reads the config through
		// MDConfigLoad.
		if (MDConstants.ISAPPLOADER && !AppLoaderState.isReady()) {
			return null;
		}
		return MDConfigLoad.loadConfigInfo(getApplicationContext());
	}

	@Override
	public void handleSplashFinish() {
		super.handleSplashFinish();
		// jpushData is delivered only after the splash finishes, and only if a window named "root"
		// exists, through the nofifycationClicked script call.
		if(!TextUtils.isEmpty(jpushData)){
			String rootWinName = "root";
			MDWindow window = getMdFragmentManager().findWindowFragment(rootWinName);
			if(window != null){
				ScriptUtil.setInfoCall(window.getMainWebview(), "nofifycationClicked", new String[] { jpushData });
			}
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	/**
	 *  设置方向 全局以及窗体 配置文件和
	 * @param s 方向
	 */
	@SuppressLint("SourceLockedOrientationActivity")
	private void setOrientationByName(String s) {
		// Each recognised name sets the activity orientation and records it under both
		// appOrientation and root in MDConstants.orientationMap. For example, "landscapeRight"
		// stores SCREEN_ORIENTATION_REVERSE_LANDSCAPE. Any other string changes nothing.
		if("unknown".equals(s)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			MDConstants.orientationMap.put("appOrientation",ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			MDConstants.orientationMap.put("root",ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else if("portrait".equals(s)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			MDConstants.orientationMap.put("appOrientation",ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			MDConstants.orientationMap.put("root",ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if("portraitUpsideDown".equals(s)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			MDConstants.orientationMap.put("appOrientation",ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			MDConstants.orientationMap.put("root",ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
		} else if("landscapeLeft".equals(s)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			MDConstants.orientationMap.put("appOrientation",ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			MDConstants.orientationMap.put("root",ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if("landscapeRight".equals(s)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			MDConstants.orientationMap.put("appOrientation",ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			MDConstants.orientationMap.put("root",ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		}
	}

	private void applyConfig(final ConfigInfo config) {
		// A null config or an empty defaultSrc is logged and stops here, so no window is opened.
		if (config == null) {
			Logger.log("", 0, "同步html文件出错", 0);
			return;
		}

		if (TextUtils.isEmpty(config.defaultSrc)) {
			Logger.log("", 0, "读取config.json配置文件出错", 0);
			return;
		}
		// debugMode turns on Logger debugging only when PATH_REALSE is false.
		if (config.appSetting != null && config.appSetting.debugMode){
			if(MDConstants.PATH_REALSE){
				//realse 不能开启debug
			}else{
				Logger.debugEnabled=true;
			}
		}
		//orientation属性
		if(config.appSetting != null ){
			String appOrientation = config.appSetting.appOrientation;
			if(!TextUtils.isEmpty(appOrientation)){
				setOrientationByName(appOrientation);
			}
		}
		if (config.appSetting != null && !MDTextUtil.isEmpty(config.appSetting.frameBackground))  {
			MDConstants.FRAME_BACKGROUNDCOLOR= config.appSetting.frameBackground;
		}
		//设置状态栏
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (config.appSetting == null) {
					return;
				}
				ImmersionUtils.ins().setImmersion(MobActivity.this,
						config.appSetting.statusBarAppearance,
						config.appSetting.statusBarColor,
						config.appSetting.navigationBarTransparent,
						config.appSetting.navigationBarAppearance,
						config.appSetting.navigationBarAlpha);
			}
		});
		if (config.appSetting != null && config.appSetting.fullScreen) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
        //启动开始 注册摇一摇监听
		registerShakeListener();
		startMobWindow(config);
	}

	public void registerShakeListener() {
		// Every shake for the rest of the activity's life dispatches a "shake" event with "root"
		// as its argument.
		new ShakeDetector(this).start(new ShakeDetector.OnShakeListener() {
			@Override
			public void onShake() {
				getMdFragmentManager().dispatchEvent("shake", "root");
			}
		});
	}

	// 初始化各种sdk
	private void initUserSdk(ConfigInfo configInfo) {
		// At most one SDK starts: LoaderSdk in app-loader builds, otherwise UserSdk when
		// PATH_REALSE is set and the config carries both appuid and useruid.
		if (MDConstants.ISAPPLOADER) {
			LoaderSdk bangCle = new LoaderSdk(this);
			bangCle.init(bangCle.buildConfig());
			bangCle.start();
		} else if (MDConstants.PATH_REALSE && configInfo != null && configInfo.appInfo != null
				&& !TextUtils.isEmpty(configInfo.appInfo.appuid)
				&& !TextUtils.isEmpty(configInfo.appInfo.useruid)) {
			UserSdk lianWangSdk = new UserSdk(this);
			lianWangSdk.init(lianWangSdk.buildConfig(configInfo.appInfo.useruid, configInfo.appInfo.appuid));
			lianWangSdk.start((SdkCallback) null);
		}
	}



	@Override
	public void finish() {
		((ViewGroup) getWindow().getDecorView()).removeAllViews();
		super.finish();
         if(delayHandler!=null){
         	delayHandler.removeCallbacksAndMessages(null);
		 }

		overridePendingTransition(R.anim.down_from_out,R.anim.down_from_out);
	}

	@Override
	public void onDestroy() {
		// clearBrowserCache runs before super.onDestroy. The static HTML paths and the shared
		// webview list are reset after it.
		clearBrowserCache();
		super.onDestroy();
		MDWebPathUtil.URL_HTML_PATH_REALSE = null;
		MDWebPathUtil.URL_HTML_PATH_SD = null;
		if(launcher!=null){
			launcher.destroy();
			launcher.release();
			launcher=null;
		}
		MDConstants.webviewList.clear();
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
		localBroadcastManager.unregisterReceiver(receiver);
		// The restart broadcast repeats the original identification and paramsWhat extras with
		// isShowSplashActivity false. A startnew broadcast follows either way.
		if(restartRequested){
			Intent intent = new Intent("com.pelronor.micro.restart");
			intent.putExtra("identification", getIntent().getStringExtra("identification"));
			intent.putExtra("paramsWhat", getIntent().getStringExtra("paramsWhat"));
			intent.putExtra("isShowSplashActivity",false);
			localBroadcastManager.sendBroadcast(intent);
		}
		Intent intent = new Intent("com.pelronor.micro.startnew");
		localBroadcastManager.sendBroadcast(intent);

	}

	@Override
	public void onClick(View v) {
		// Ids are looked up by name on each click. The back views simulate a hardware back key,
		// and the close views finish at once.
		if(MDResourcesUtil.getResIdID("backlayout") == v.getId()||MDResourcesUtil.getResIdID("ivToolbarBack") == v.getId()){
			sendKeyEvent(KeyEvent.KEYCODE_BACK);
		}else if(v.getId() == MDResourcesUtil.getResIdID("closelayout")||v.getId() == MDResourcesUtil.getResIdID("ivClose")){
			finish();
		}
	}

	/**
	 * 发送指定的按键码
	 * @param KeyCode
	 */
	public void sendKeyEvent(final int KeyCode){
		// Instrumentation.sendKeyDownUpSync refuses to run on the main thread, so the key is sent
		// from a new thread. It then reaches onKeyDown like a real back press.
		new Thread(){
			@Override
			public void run() {
				try {
					Instrumentation inst= new Instrumentation();
					inst.sendKeyDownUpSync(KeyCode);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	public EngineModule getLauncher() {
		return launcher;
	}

	/**
	 * Holds the handler from the latest onPageLoadFish call; finish clears its pending callbacks.
	 */
	Handler delayHandler =null;

	@Override
	public int setContainerViewId() {
		// The same id that buildRootLayout gives containerLayout.
		return 65537;
	}
}
