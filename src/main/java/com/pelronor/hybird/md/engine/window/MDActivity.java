/*
 * Base activity that hosts a stack of web-page windows inside the container id that a subclass
 * returns. onCreate builds the MDFragmentManager that owns the stack, and startWindow and
 * getTopWindow delegate to it. onCreate and onResume both store the activity in the static
 * MDConstants.mActivity. Back presses go to the top window's page first. Activity results either
 * answer the page's pending file chooser or are passed on to MDModule.
 */
package com.pelronor.hybird.md.engine.window;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.ValueCallback;

import com.pelronor.BackPressHandler;
import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.entity.WindowParam;
import com.pelronor.hybird.md.engine.util.MDConstants;
import com.pelronor.hybird.md.engine.webview.MDWebview;

/**
 * 承载窗口的 activity：窗口放在 setContainerViewId() 的容器中，由 getMdFragmentManager() 管理
 */
public abstract class MDActivity extends FragmentActivity {
    /** 页面 input file 选择结果的回调 */
    public static ValueCallback<Uri[]> filePathCallback;
    public static final int CHOOSE_REQUEST = 10001;
    public static final int PHOTO_REQUEST = 10002;
    public static final int REQUEST_CODE_ALBUM = 10003;

    private MDFragmentManager mdFragmentManager;
    private String schemeData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MDConstants.mActivity = this;
        mdFragmentManager = new MDFragmentManager(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set again on every resume, so with several of these activities the static reference
        // follows the one in front.
        MDConstants.mActivity = this;
    }

    public abstract int setContainerViewId();

    public MDFragmentManager getMdFragmentManager() {
        return mdFragmentManager;
    }

    public String getSchemeData() {
        return schemeData;
    }

    public void setSchemeData(String schemeData) {
        this.schemeData = schemeData;
    }

    public void startWindow(WindowParam param) {
        mdFragmentManager.openWindow(param);
    }

    public MDWindow getTopWindow() {
        return mdFragmentManager.getTopWindow();
    }

    public void showCancelDialog(String title, View content, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(content)
                .setPositiveButton("确定", listener)
                .show();
    }

    /**
     * 页面注册了 keyback 时交给页面；否则页面后退、关闭顶层窗口，到根窗口时按系统处理
     */
    @Override
    public void onBackPressed() {
        // A subclass that implements BackPressHandler and returns true sends the press straight to
        // the default handling and skips every window step below.
        if (this instanceof BackPressHandler && ((BackPressHandler) this).handleBackPress()) {
            super.onBackPressed();
            return;
        }
        MDWindow top = getTopWindow();
        if (top != null && top.getMainWebview() != null) {
            MDWebview webview = top.getMainWebview();
            // The checks run in order: a page listener for the key-back event takes the press,
            // then page history, then closing a non-root window. A root page with nothing to go
            // back to falls through to the default.
            if (webview.getEvents().containsKey(MDConstants.SYS_EVENT_KEYBACK)) {
                webview.dispatchEvent(MDConstants.SYS_EVENT_KEYBACK, "", webview);
                return;
            }
            if (webview.canGoBack()) {
                webview.goBack();
                return;
            }
            if (!top.isRoot()) {
                mdFragmentManager.closeWindow(top.getName());
                return;
            }
        }
        super.onBackPressed();
    }

    /**
     * 页面选择文件的结果交给 filePathCallback，其余交给发起请求的模块
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CHOOSE_REQUEST || requestCode == REQUEST_CODE_ALBUM || requestCode == PHOTO_REQUEST) {
            if (filePathCallback != null) {
                // A cancelled or failed result gives null. PHOTO_REQUEST takes its URI from
                // MDWebview.imageUri instead of the intent, and the other codes read
                // data.getData(), where a missing intent gives null.
                Uri uri = resultCode != RESULT_OK ? null
                        : requestCode == PHOTO_REQUEST ? MDWebview.imageUri : data == null ? null : data.getData();
                // A null array, not an empty one, tells the page that nothing was chosen. Clearing
                // the callback afterwards keeps a later result from reaching a callback that was
                // already answered.
                filePathCallback.onReceiveValue(uri == null ? null : new Uri[]{uri});
                filePathCallback = null;
            }
            return;
        }
        MDModule.dispatchActivityResult(requestCode, resultCode, data);
    }
}
