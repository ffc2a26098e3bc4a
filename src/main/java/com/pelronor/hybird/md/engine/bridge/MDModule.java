/*
 * Base class for native modules called from a page. It sends results back as callbacks through the
 * page's webview, requests runtime permissions, and routes activity results to the module that
 * started the activity. Every permission request takes a fresh code from a shared counter that
 * starts at 2000. Activity requests stay in a static map keyed by request code until
 * dispatchActivityResult removes them, so each result is delivered once. Subclasses override
 * onActivityResult, clean and sendEvent, which do nothing here.
 */
package com.pelronor.hybird.md.engine.bridge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.pelronor.MethodCache;
import com.pelronor.MethodWrapper;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.util.MDConstants;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.util.PermissionUtils;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 页面可调用的原生模块的基类：回调页面、申请权限、启动 activity 并接收其结果
 */
public abstract class MDModule {
    /** 请求码到发起该请求的模块 */
    private static final Map<Integer, MDModule> resultModules = new HashMap<>();
    /**
     * Shared by all modules and advanced on every setPermiss call, so successive requests get
     * 2000, 2001 and so on, whether or not anything is asked.
     */
    private static int nextPermissionCode = 2000;

    protected Context mContext;
    protected MDWebview mdWebview;
    private String moduleName;
    /**
     * Built from this module instance; getModuleExecuteInfo looks methods up through it by name.
     */
    private final MethodCache methodCache;

    public MDModule(Context context, MDWebview webview) {
        this.mContext = context;
        this.mdWebview = webview;
        this.methodCache = new MethodCache(this);
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public String getModuleName() {
        return moduleName;
    }

    public MethodWrapper getModuleExecuteInfo(String methodName) {
        return methodCache.getMethod(methodName);
    }

    /**
     * Delivery goes through the webview that holds the page; the module only fills in the
     * CallbackInfo.
     */
    public void excuteCallback(CallbackInfo info) {
        mdWebview.excuteCallback(info);
    }

    public void excuteCallback(String callbackId, String data, String error) {
        CallbackInfo info = new CallbackInfo();
        info.callbackId = callbackId;
        info.data = data;
        info.error = error;
        excuteCallback(info);
    }

    public void excuteCallbackOnMainThread(CallbackInfo info) {
        mdWebview.excuteCallbackOnMainThread(info);
    }

    public void setPermiss(String[] permissions, PermissionUtils.OnPermissionListener listener) {
        setPermiss(false, false, permissions, listener);
    }

    /**
     * skipNotRequired：页面设置为无需再申请（md.setNotRequireApiPermiss）的权限不再申请，未授予时直接算作拒绝；
     * showDialog：被拒绝时提示去设置中开启
     */
    public void setPermiss(boolean skipNotRequired, final boolean showDialog, String[] permissions,
                           final PermissionUtils.OnPermissionListener listener) {
        // Permissions the page marked as not to be asked again are never requested and count as
        // refused. Example: A and B are both missing and A is marked. Only B is asked, and even if
        // B is granted the listener gets a denial listing A.
        final List<String> refused = new ArrayList<>();
        List<String> ask = new ArrayList<>();
        // Only permissions not yet granted are sorted here; already granted ones are neither asked
        // nor reported.
        for (String permission : checkPermiss(permissions)) {
            if (skipNotRequired && MDConstants.apiPermissSet.contains(permission)) {
                refused.add(permission);
            } else {
                ask.add(permission);
            }
        }
        PermissionUtils.requestPermissions(mContext, nextPermissionCode++, ask.toArray(new String[0]), new PermissionUtils.OnPermissionListener() {
            @Override
            public void onPermissionGranted() {
                // A full grant of the asked permissions still ends in denial while any skipped
                // permission is missing, reporting just the skipped ones.
                if (refused.isEmpty()) {
                    listener.onPermissionGranted();
                } else {
                    denied(new String[0]);
                }
            }

            @Override
            public void onPermissionDenied(String[] deniedPermissions) {
                denied(deniedPermissions);
            }

            private void denied(String[] deniedPermissions) {
                // Skipped permissions come first in the reported list, followed by those the user
                // refused.
                List<String> all = new ArrayList<>(refused);
                all.addAll(Arrays.asList(deniedPermissions));
                if (showDialog) {
                    // The message is empty, so the dialog shows its default text asking the user
                    // to enable the permission in settings.
                    showPermissionDialog("权限", "");
                }
                listener.onPermissionDenied(all.toArray(new String[0]));
            }
        }, null);
    }

    /**
     * 尚未授予的权限
     */
    public List<String> checkPermiss(String[] permissions) {
        // Wrapped in an ArrayList so callers get a list they can change.
        return new ArrayList<>(Arrays.asList(PermissionUtils.getDeniedPermissions(mContext, permissions)));
    }

    /**
     * 提示缺少的权限，可去应用设置中开启
     */
    public void showPermissionDialog(String title, String msg) {
        final Context context = mContext;
        // A dialog needs a live activity window, so nothing is shown for an application context or
        // a finishing activity.
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle("缺少" + title)
                .setMessage(MDTextUtil.isEmpty(msg) ? "请在设置中开启" + title : msg)
                .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens this app's details page in system settings, where the user can
                        // grant permissions by hand.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", context.getPackageName(), null));
                        context.startActivity(intent);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 结果回到本模块的 onActivityResult
     */
    public void startActivityForResult(Intent intent, int requestCode) {
        // Registered before launching so the result can find this module; a later request with the
        // same code replaces the earlier module. mContext must be an Activity, or the cast below
        // throws ClassCastException.
        resultModules.put(requestCode, this);
        ((Activity) mContext).startActivityForResult(intent, requestCode);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * 把 activity 的结果交给发起请求的模块；没有这样的模块时为 false
     */
    public static boolean dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        // Removing the entry means each request is delivered at most once; a code never
        // registered, or already delivered, gives false.
        MDModule module = resultModules.remove(requestCode);
        if (module == null) {
            return false;
        }
        module.onActivityResult(requestCode, resultCode, data);
        return true;
    }

    /**
     * 页面销毁时释放模块占用的资源
     */
    public void clean() {
    }

    public void sendEvent(String jsonParam, String callbackId) {
    }
}
