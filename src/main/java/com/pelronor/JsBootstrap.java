/*
 * Builds one JavaScript bootstrap string, once, when the class is first loaded; the string
 * installs a global md object in a WebView page. The script defines m.mdp, which turns a stub's
 * arguments into a JSON parameter and a callback id and calls the injected mdDispatcher object
 * synchronously. Native code answers async calls later through m.callByMDNativie with that id, and
 * pushes new property values through m.setmdpinfo. Device and config values are read on the Java
 * side and written into the text as literals, so MDApplication's context and the config must be
 * loadable before this class is first touched.
 */
package com.pelronor;

import android.content.Context;

import com.pelronor.hybird.md.engine.context.MDApplication;
import com.pelronor.hybird.md.engine.entity.ConfigInfo;
import com.pelronor.hybird.md.engine.util.MDBuildConfigUtil;
import com.pelronor.hybird.md.engine.util.MDConfigLoad;
import com.pelronor.hybird.md.engine.util.MDConstants;
import com.pelronor.hybird.md.engine.util.MDNativeUtils;

/**
 * Only holds script text; running it in a page is left to callers.
 */
public class JsBootstrap {

    /**
     * Set at the end of the static block; any outside read of the field triggers class
     * initialization first, so it is never seen unbuilt.
     */
    public static String bootstrapScript;
    public static String pendingScript;

    /**
     * Each hook calls the page's handler only if window defines it, so a page without that handler
     * runs the script as a no-op instead of throwing.
     */
    public static String onViewCreateScript = "if(window.onViewCreate){window.onViewCreate();}";
    public static String onViewOpenScript = "if(window.onViewOpen){window.onViewOpen();}";
    public static String onViewCloseScript = "if(window.onViewClose){window.onViewClose();}";
    public static String onViewDestroyScript = "if(window.onViewDestroy){window.onViewDestroy();}";

    static {


        // Each append must leave the text as valid JavaScript on its own terms, because the pieces
        // are joined with no separators beyond the semicolons written here.
        StringBuilder builder = new StringBuilder();

        // The javascript: prefix suits loadUrl, and the function wrapper keeps every helper
        // private except what is finally assigned to window.md.
        builder.append("javascript:(function(window){");
        // Guards against running the script twice: if md already exists, the whole script returns
        // early, so the first injection's callback table and counter stay in place.
        builder.append("if(window.md){");
        builder.append(" return ;");
        builder.append("}");

        // mdcallbacks maps numeric ids to page functions waiting for native replies; racode is the
        // next id to hand out and only ever increases within a page.
        builder.append("var mdcallbacks = {};");
        builder.append("var racode = 100;");

        builder.append("var m = {};");

        // The generic path behind every md stub: navObj is the module name, navMethod the method,
        // args the caller's arguments object, and isStr asks for the raw reply string instead of a
        // parsed one.
        builder.append("m.mdp = function(navObj, navMethod, args,isStr) {");
        builder.append("var l = args.length;");
        // Three or more arguments are dropped silently: the call returns undefined and native is
        // never reached.
        builder.append("if (l > 2)return;");

        builder.append("var p = null, cb = null, callback,a1 = null;");
        // With one argument, an object becomes the JSON param and a function becomes the callback;
        // strings and numbers are ignored, so native gets null for both. A null argument counts as
        // an object here and is sent as the text null.
        builder.append("if(l == 1){");
        builder.append("a1 = args[0];");
        builder.append("if (typeof (a1) == 'object') {");
        builder.append("p = JSON.stringify(a1);");
        builder.append("} else if(typeof (a1) == 'function') {");
        builder.append("cb = makeCbGuid();");
        builder.append("mdcallbacks[cb] = a1;};");
        // With two arguments, the first is kept only if it is an object and the second only if it
        // is a function. For example, the page's first callback call md.toast({msg:'x'}, f) sends
        // p as the JSON of that object and cb as 100.
        builder.append("}else if(l == 2){");
        builder.append("a1 = args[0];");
        builder.append("if (typeof (a1) == 'object') {");
        builder.append("p = JSON.stringify(a1);}");

        builder.append("callback = args[1];");
        builder.append("if (typeof (callback) == 'function') {");
        builder.append("cb = makeCbGuid();");
        builder.append("mdcallbacks[cb] = callback;}};");

        // mdDispatcher is the object registered by ModuleBridge.attach. Its dispatch returns the
        // native result at once, or null when the work was posted to the UI thread.
        builder.append("var tem = mdDispatcher.dispatch(navObj, navMethod, p, cb);");
        builder.append("if(isStr) ");
        builder.append("return tem;");

        // Without isStr, an object-shaped reply becomes an object and anything else is returned
        // unchanged.
        builder.append("return paseJson(tem);");
        builder.append("};");

        // Post-increment returns the current value, so ids run 100, 101, 102 and so on.
        builder.append("function makeCbGuid() {");
        builder.append("return racode++");
        builder.append("};");

        builder.append("function paseJson(ret){");
        // Only strings whose first character is '{' are parsed. Arrays, leading whitespace, null
        // and empty strings pass through as they are, and text that starts with '{' but is not
        // valid JSON makes JSON.parse throw.
        builder.append("if (ret && (ret.indexOf('{') == 0)) {");
        builder.append("return JSON.parse(ret);};");
        builder.append("return ret;};");

        // The native-to-page entry for async results, reached through ScriptUtil with the id,
        // result and error as quoted strings. Unknown ids are ignored, and the entry is never
        // removed, so one id can fire many times, for example for event listeners.
        builder.append("m.callByMDNativie = function(guid, ret, err) {");
        builder.append("var callback = mdcallbacks[guid];");
        builder.append("if (callback) {");
        builder.append("callback(paseJson(ret), paseJson(err));}};");

        // Lets native set or replace any property of md, with JSON-looking values turned into
        // objects; ScriptUtil.setInfo calls it.
        builder.append("m.setmdpinfo = function(property, ret) {");
        builder.append("m[property] = paseJson(ret);};");

        // Everything from here runs once, on the Java side. The values are frozen into the string,
        // so a later change in config, network or screen shows up only if native overwrites the
        // property through setmdpinfo.
        Context context = MDApplication.getContext();
        ConfigInfo configInfo = MDConfigLoad.loadConfigInfo(context);
        // The three appInfo fields fall back to fixed defaults when the config has no appInfo
        // block.
        builder.append("m.appId='").append(configInfo.appInfo != null ? configInfo.appInfo.id : "loader").append("';");
        builder.append("m.appName='").append(configInfo.appInfo != null ? configInfo.appInfo.appName : "loader").append("';");
        builder.append("m.appVersion='").append(configInfo.appInfo != null ? configInfo.appInfo.version : "1.0.0").append("';");
        // If the build config value is null, StringBuilder appends the text null, giving the page
        // the string 'null'.
        builder.append("m.releaseTime='").append((String) MDBuildConfigUtil.getBuildConfigValue(context, "releaseTime")).append("';");
        // Only the last piece of this line varies: each name/value pair is written as
        // m.key='value'; so that the page sees the value as a string.
        builder.append("m.systemType='").append("android").append("';");
        builder.append("m.systemVersion='").append(MDNativeUtils.getOsVersion()).append("';");
        builder.append("m.engineVersion='").append("2.0.9_20170120_01").append("';");

        // These pass true for isStr, so the native reply comes back as a plain string and is never
        // JSON-parsed.
        builder.append("m.deviceId=function(){return m.mdp('md','deviceId',arguments,true)};");

        builder.append("m.deviceName=function(){return m.mdp('md','deviceName',arguments,true)};");

        builder.append("m.devices=function(){return m.mdp('md','devices',arguments,true)};");
        builder.append("m.getDeviceId=function(){return m.mdp('md','getDeviceId',arguments,true)};");
        builder.append("m.getDeviceByUUId=function(){return m.mdp('md','getDeviceByUUId',arguments,true)};");

        builder.append("m.deviceModel='").append(MDNativeUtils.getMoblileType()).append("';");
        builder.append("m.brand='").append(MDNativeUtils.getBrandModel()).append("';");
        builder.append("m.operator='").append(MDNativeUtils.getOperator(context)).append("';");
        builder.append("m.connectionType='").append(MDNativeUtils.getConnectionType(context)).append("';");
        // Numeric values are written without quotes, so the page sees them as JavaScript numbers,
        // not strings.
        builder.append("m.screenWidth=").append(MDNativeUtils.getScreenWidth(context)).append(";");
        builder.append("m.screenHeight=").append(MDNativeUtils.getScreenHeight(context)).append(";");
        builder.append("m.statusBarHeight=").append(MDNativeUtils.getStatusBarHeight(context)).append(";");
        builder.append("m.navBarHeight=").append(50).append(";");
        builder.append("m.navigationBarHeight=").append(MDConstants.NAVIGATIONBAR_BAR_HEIGHT).append(";");

        // These settings are also written without quotes, so each value's text becomes a
        // JavaScript literal exactly as Java prints it.
        builder.append("m.statusBarAppearance=").append(configInfo.appSetting.statusBarAppearance).append(";");
        builder.append("m.navigationBarAppearance=").append(configInfo.appSetting.navigationBarAppearance).append(";");
        builder.append("m.navigationBarTransparent=").append(configInfo.appSetting.navigationBarTransparent).append(";");

        // Synchronous queries whose raw string reply is wanted, so isStr is true.
        builder.append("m.isDeveloperModel=function(){return m.mdp('md','isDeveloperModel',arguments,true)};");
        builder.append("m.isAdbEnable=function(){return m.mdp('md','isAdbEnable',arguments,true)};");
        // Without the isStr flag, the reply goes through paseJson, so object-shaped results arrive
        // as objects.
        builder.append("m.saveSplash=function(){return m.mdp('md','saveSplash',arguments)};");
        builder.append("m.getDeviceIdAsync=function(){return m.mdp('md','getDeviceIdAsync',arguments)};");

        builder.append("m.requestGrantAndroidData=function(){return m.mdp('md','requestGrantAndroidData',arguments)};");

        builder.append("m.getFocus=function(){return m.mdp('md','getFocus',arguments,true)};");
        builder.append("m.setScreenOrientation=function(){return m.mdp('md','setScreenOrientation',arguments)};");

        // Window, frame, dialog and picker calls all forward to module 'md' with whatever object
        // and callback the page passed; whether each runs at once or on the UI thread is decided
        // natively, per method.
        builder.append("m.openWin=function(){return m.mdp('md','openWin',arguments)};");
        builder.append("m.closeWin=function(){return m.mdp('md','closeWin',arguments)};");
        builder.append("m.closeToWin=function(){return m.mdp('md','closeToWin',arguments)};");
        builder.append("m.setWinAttr=function(){return m.mdp('md','setWinAttr',arguments)};");
        builder.append("m.addEventListener=function(){return m.mdp('md','addEventListener',arguments)};");
        builder.append("m.sendEvent=function(){return m.mdp('md','sendEvent',arguments)};");
        builder.append("m.removeEventListener=function(){return m.mdp('md','removeEventListener',arguments)};");
        builder.append("m.getEventList=function(){return m.mdp('md','getEventList',arguments)};");
        builder.append("m.openFrame=function(){return m.mdp('md','openFrame',arguments)};");
        builder.append("m.toast=function(){return m.mdp('md','toast',arguments)};");
        builder.append("m.bringFrameToFront=function(){return m.mdp('md','bringFrameToFront',arguments)};");
        builder.append("m.sendFrameToBack=function(){return m.mdp('md','sendFrameToBack',arguments)};");
        builder.append("m.closeFrame=function(){return m.mdp('md','closeFrame',arguments)};");
        builder.append("m.setFrameAttr=function(){return m.mdp('md','setFrameAttr',arguments)};");
        builder.append("m.doFrameAnimation=function(){return m.mdp('md','doFrameAnimation',arguments)};");
        builder.append("m.openFrameGroup=function(){return m.mdp('md','openFrameGroup',arguments)};");
        builder.append("m.closeFrameGroup=function(){return m.mdp('md','closeFrameGroup',arguments)};");
        builder.append("m.setFrameGroupAttr=function(){return m.mdp('md','setFrameGroupAttr',arguments)};");
        builder.append("m.setFrameGroupIndex=function(){return m.mdp('md','setFrameGroupIndex',arguments)};");
        builder.append("m.alert=function(){return m.mdp('md','alert',arguments)};");
        builder.append("m.permissionAlert=function(){return m.mdp('md','permissionAlert',arguments)};");
        builder.append("m.confirm=function(){return m.mdp('md','confirm',arguments)};");
        builder.append("m.prompt=function(){return m.mdp('md','prompt',arguments)};");
        builder.append("m.actionSheet=function(){return m.mdp('md','actionSheet',arguments)};");
        builder.append("m.showProgress=function(){return m.mdp('md','showProgress',arguments)};");
        builder.append("m.hideProgress=function(){return m.mdp('md','hideProgress',arguments)};");
        builder.append("m.openPicker=function(){return m.mdp('md','openPicker',arguments)};");

        // Network and download calls usually finish later, so their results reach the page only
        // through the function passed as the callback argument.
        builder.append("m.ajax=function(){return m.mdp('md','ajax',arguments)};");
        builder.append("m.cancelAjax=function(){return m.mdp('md','cancelAjax',arguments)};");
        builder.append("m.download=function(){return m.mdp('md','download',arguments)};");
        builder.append("m.cancelDownload=function(){return m.mdp('md','cancelDownload',arguments)};");
        builder.append("m.removeLaunchView=function(){return m.mdp('md','removeLaunchView',arguments)};");
        builder.append("m.execScript=function(){return m.mdp('md','execScript',arguments)};");

        // Like every stub, these take at most an options object and a callback, as m.mdp enforces.
        builder.append("m.sendLocalNotification=function(){return m.mdp('md','sendLocalNotification',arguments)};");
        builder.append("m.cancelLocalNotification=function(){return m.mdp('md','cancelLocalNotification',arguments)};");
        builder.append("m.closeKeyboard=function(){return m.mdp('md','closeKeyboard',arguments)};");
        builder.append("m.openKeyboard=function(){return m.mdp('md','openKeyboard',arguments)};");
        builder.append("m.setWebviewJSStatus=function(){return m.mdp('md','setWebviewJSStatus',arguments)};");
        builder.append("m.openMApp=function(){return m.mdp('md','openMApp',arguments)};");
        builder.append("m.closeMApp=function(){return m.mdp('md','closeMApp',arguments)};");

        //权限相关
        builder.append("m.checkApiPermiss=function(){return m.mdp('md','checkApiPermiss',arguments)};");
        // Assigning the same property again further down replaces this function with an identical
        // one; each stub takes the last definition.
        builder.append("m.requireApiPermiss=function(){return m.mdp('md','requireApiPermiss',arguments)};");

        // Stubs return native's immediate reply, parsed if it starts with '{'.
        builder.append("m.checkGrayUpdate=function(){return m.mdp('md','checkGrayUpdate',arguments)};");
        builder.append("m.checkMainWidgetUpdate=function(){return m.mdp('md','checkMainWidgetUpdate',arguments)};");

        //公共参数
        builder.append("m.setPrefs=function(){return m.mdp('md','setPrefs',arguments)};");
        // getPrefs passes isStr, so a stored value that begins with '{' still comes back as a
        // string, not an object.
        builder.append("m.getPrefs=function(){return m.mdp('md','getPrefs',arguments,true)};");
        builder.append("m.removePrefs=function(){return m.mdp('md','removePrefs',arguments)};");

        //私有参数
        builder.append("m.setmPrefs=function(){return m.mdp('md','setmPrefs',arguments)};");
        // The same rule applies to getmPrefs: its reply is never parsed.
        builder.append("m.getmPrefs=function(){return m.mdp('md','getmPrefs',arguments,true)};");
        builder.append("m.removemPrefs=function(){return m.mdp('md','removemPrefs',arguments)};");

        //数据库
        builder.append("m.openDatabase=function(){return m.mdp('md','openDatabase',arguments)};");
        // Database calls, both plain and Asyn, go through the same dispatcher; any difference in
        // threading is chosen on the native side.
        builder.append("m.closeDatabase=function(){return m.mdp('md','closeDatabase',arguments)};");
        builder.append("m.openDatabaseAsyn=function(){return m.mdp('md','openDatabaseAsyn',arguments)};");
        builder.append("m.closeDatabaseAsyn=function(){return m.mdp('md','closeDatabaseAsyn',arguments)};");
        builder.append("m.executeSql=function(){return m.mdp('md','executeSql',arguments)};");
        builder.append("m.transaction=function(){return m.mdp('md','transaction',arguments)};");
        builder.append("m.selectSql=function(){return m.mdp('md','selectSql',arguments)};");

        // Stubs without isStr return parsed JSON, the raw string, or null when native posted the
        // call for later.
        builder.append("m.getSystemFilePath=function(){return m.mdp('md','getSystemFilePath',arguments)};");
        builder.append("m.getPrivacyGrantStatus=function(){return m.mdp('md','getPrivacyGrantStatus',arguments)};");
        builder.append("m.getIpAddress=function(){return m.mdp('md','getIpAddress',arguments)};");
        builder.append("m.unZip=function(){return m.mdp('md','unZip',arguments)};");

        builder.append("m.checkApiPermiss=function(){return m.mdp('md','checkApiPermiss',arguments)};");
        builder.append("m.requireApiPermiss=function(){return m.mdp('md','requireApiPermiss',arguments)};");
        builder.append("m.setNotRequireApiPermiss=function(){return m.mdp('md','setNotRequireApiPermiss',arguments)};");
        builder.append("m.forwardToSettings=function(){return m.mdp('md','forwardToSettings',arguments)};");
        builder.append("m.saveSplash=function(){return m.mdp('md','saveSplash',arguments)};");

        // Location calls; their results come back through the callback id generated in m.mdp.
        builder.append("m.startLocation=function(){return m.mdp('md','startLocation',arguments)};");
        builder.append("m.stopLocation=function(){return m.mdp('md','stopLocation',arguments)};");
        builder.append("m.getLocation=function(){return m.mdp('md','getLocation',arguments)};");
        builder.append("m.getLastKnownLocation=function(){return m.mdp('md','getLastKnownLocation',arguments)};");
        builder.append("m.bd09ToWgs84=function(){return m.mdp('md','bd09ToWgs84',arguments)};");
        builder.append("m.getAddress=function(){return m.mdp('md','getAddress',arguments)};");

        // call, sms and mail are stubs like the rest, with no extra handling in the page.
        builder.append("m.call=function(){return m.mdp('md','call',arguments)};");
        builder.append("m.sms=function(){return m.mdp('md','sms',arguments)};");
        builder.append("m.mail=function(){return m.mdp('md','mail',arguments)};");

        builder.append("m.getSchemeURLRealPath=function(){return m.mdp('md','getSchemeURLRealPath',arguments)};");

        // Status bar calls forward to native like the other stubs.
        builder.append("m.setStatusBarStyle=function(){return m.mdp('md','setStatusBarStyle',arguments)};");
        builder.append("m.setStatusBar=function(){return m.mdp('md','setStatusBar',arguments)};");

        builder.append("m.locationServicesEnabled=function(){return m.mdp('md','locationServicesEnabled',arguments)};");

        // App-level calls; each stub ignores how the page named its arguments and sends only the
        // first object and callback.
        builder.append("m.getApn=function(){return m.mdp('md','getApn',arguments)};");
        builder.append("m.installApp=function(){return m.mdp('md','installApp',arguments)};");
        builder.append("m.openApp=function(){return m.mdp('md','openApp',arguments)},");
        builder.append("m.appIsInstalled=function(){return m.mdp('md','appIsInstalled',arguments)};");
        builder.append("m.rebootApp=function(){return m.mdp('md','rebootApp',arguments)};");
        builder.append("m.moveTaskToBack=function(){return m.mdp('md','moveTaskToBack',arguments)};");
        builder.append("m.closeApp=function(){return m.mdp('md','closeApp',arguments)};");
        builder.append("m.setAppResult=function(){return m.mdp('md','setAppResult',arguments)};");

        // Media, recording and playback calls; results come back through the callback when one is
        // passed.
        builder.append("m.getMedia=function(){return m.mdp('md','getMedia',arguments)};");
        builder.append("m.saveMediaToAlbum=function(){return m.mdp('md','saveMediaToAlbum',arguments)};");
        builder.append("m.savePictureToAlbum=function(){return m.mdp('md','savePictureToAlbum',arguments)};");

        builder.append("m.startRecord=function(){return m.mdp('md','startRecord',arguments)};");
        builder.append("m.stopRecord=function(){return m.mdp('md','stopRecord',arguments)};");
        builder.append("m.startPlay=function(){return m.mdp('md','startPlay',arguments)};");
        builder.append("m.setPlayMode=function(){return m.mdp('md','setPlayMode',arguments)};");
        builder.append("m.stopPlay=function(){return m.mdp('md','stopPlay',arguments)};");
        builder.append("m.openVideo=function(){return m.mdp('md','openVideo',arguments)};");

        // History queries return native's immediate reply through m.mdp.
        builder.append("m.canGoBack=function(){return m.mdp('md','canGoBack',arguments)};");
        builder.append("m.goBack=function(){return m.mdp('md','goBack',arguments)};");

        builder.append("m.canGoForward=function(){return m.mdp('md','canGoForward',arguments)};");
        builder.append("m.goForward=function(){return m.mdp('md','goForward',arguments)};");

        // Cookie, tracing and badge calls, each forwarded unchanged.
        builder.append("m.getAppIcon=function(){return m.mdp('md','getAppIcon',arguments)};");
        builder.append("m.removeAllCookie=function(){return m.mdp('md','removeAllCookie',arguments)};");
        builder.append("m.cleanCookie=function(){return m.mdp('md','cleanCookie',arguments)};");
        builder.append("m.startMethodTracing=function(){return m.mdp('md','startMethodTracing',arguments)};");
        builder.append("m.stopMethodTracing=function(){return m.mdp('md','stopMethodTracing',arguments)};");
        builder.append("m.setAppIconBadge=function(){return m.mdp('md','setAppIconBadge',arguments)};");

        builder.append("m.setBrightness=function(){return m.mdp('md','setBrightness',arguments)};");

        builder.append("m.hideBar=function(){return m.mdp('md','hideBar',arguments)};");

        // window.md appears only at this last statement, so a syntax error anywhere in the built
        // text leaves window.md undefined and every stub unavailable.
        builder.append("window.md = m;");
        builder.append("})(window)");

        // Assigned once per class load; later config changes are not picked up.
        bootstrapScript = builder.toString();

    }
}
