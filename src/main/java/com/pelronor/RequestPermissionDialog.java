/*
 * Dialog that shows a title, HTML content in an embedded WebView and up to three buttons whose
 * clicks go to a DialogActionListener. Text and flags are set through chained setters. onCreate
 * binds the views, applies those values and wires the clicks, and show reapplies the values each
 * time so later setter changes appear. Links followed in the content, including those opened in
 * new windows, are sent to an ACTION_VIEW intent instead of loading in the dialog.
 */
package com.pelronor;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelronor.hybird.md.engine.util.MDResourcesUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;

public class RequestPermissionDialog extends Dialog {

    private boolean pending = false;

    private int statusCode = -1;

    /**
     * Used by the web clients to start ACTION_VIEW activities and to build popup WebViews.
     */
    private Context context;

    private LinearLayout buttonLayout;
    private Button refuseButton;
    private Button gotoSettingsButton;
    private Button ensureButton;
    private View rootView;
    private TextView titleView;
    private WebView webView;
    private String title;

    private String content;    //内容

    private String confirmText;

    private String cancelText;

    private boolean hideButtons = false; // 是否隐藏底部按钮

    private String ensureText;

    /**
     * Public and may be null; every button click checks it, so without a listener clicks do
     * nothing.
     */
    public DialogActionListener listener;

    public RequestPermissionDialog(Context context) {
        // The style id is resolved by name at runtime through MDResourcesUtil instead of from an R
        // constant.
        super(context, MDResourcesUtil.getResStyleID("EngineCustomDialog"));
        this.context = context;
    }


    /**
     * Sets back-key and outside-touch cancelling together, but onCreate later forces outside-touch
     * off, so after creation only the back-key setting remains.
     */
    public RequestPermissionDialog enableCancel(boolean enable) {
        setCancelable(enable);
        setCanceledOnTouchOutside(enable);
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // bindViews must fill the view fields before refreshViews reads them and before
        // bindListeners attaches clicks.
        setContentView(MDResourcesUtil.getResLayoutID("dialog_request_permission"));
        setCanceledOnTouchOutside(false);
        bindViews();
        refreshViews();
        bindListeners();
    }

    private void bindListeners() {
        gotoSettingsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onGotoSettings();
                }
            }
        });
        refuseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onRefuse();
                }
            }
        });
        ensureButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onEnsure();
                }
            }
        });
    }

    private void refreshViews() {
        // An empty title hides the title view entirely.
        if (!MDTextUtil.isEmpty(title)) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }

        // Content is wrapped in a full HTML page and loaded without a base URL; empty content
        // leaves whatever the WebView showed before.
        if (!MDTextUtil.isEmpty(content)) {
            String htmlWrapper = buildHtml(content);
            webView.loadDataWithBaseURL(null,htmlWrapper,"text/html","utf-8",null);
        }

        // Each label falls back to a fixed default when its text is empty; confirmText labels the
        // goto-settings button, not ensureButton.
        if (!MDTextUtil.isEmpty(confirmText)) {
            gotoSettingsButton.setText(confirmText);
        } else {
            gotoSettingsButton.setText("确定");
        }


        if (!MDTextUtil.isEmpty(cancelText)) {
            refuseButton.setText(cancelText);
        } else {
            refuseButton.setText("取消");
        }

        if (!MDTextUtil.isEmpty(ensureText)) {
            ensureButton.setText(ensureText);
        } else {
            ensureButton.setText("确定");
        }

        // Without hideButtons, only the goto-settings and refuse buttons remain.
        if (hideButtons) {
            buttonLayout.setVisibility(View.GONE);
        }else{
            buttonLayout.setVisibility(View.VISIBLE);
            // With the row shown, ensureButton always ends hidden, whatever ensureText holds.
            ensureButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void show() {
        // Dialog.show runs onCreate on the first call, so refreshViews runs twice then; on later
        // shows this call applies any setter changes made since.
        super.show();
        refreshViews();
    }

    private void bindViews() {
        // Ids are resolved by name, so these strings must match the ids in the
        // dialog_request_permission layout.
        buttonLayout = findViewById(MDResourcesUtil.getResIdID("buttonLinearLayout"));
        refuseButton = findViewById(MDResourcesUtil.getResIdID("refuse_btn"));
        gotoSettingsButton = findViewById(MDResourcesUtil.getResIdID("goto_settings"));
        titleView = findViewById(MDResourcesUtil.getResIdID("tvTitle"));
        webView = findViewById(MDResourcesUtil.getResIdID("webView"));
        ensureButton = findViewById(MDResourcesUtil.getResIdID("ensure_btn"));
        // The WebView is configured once, before refreshViews first loads content into it.
        configureWebView(webView);
    }

    /**
     * Setters return this so they can be chained before show; values set after onCreate appear on
     * the next show.
     */
    public RequestPermissionDialog setListener(DialogActionListener listener) {
        this.listener = listener;
        return this;
    }

    public String getContent() {
        return content;
    }

    public RequestPermissionDialog setContent(String content) {
        this.content = content;
        return this;
    }

    public String getDialogTitle() {
        return title;
    }

    public RequestPermissionDialog setDialogTitle(String title) {
        this.title = title;
        return this;
    }

    public String getConfirmText() {
        return confirmText;
    }

    public RequestPermissionDialog setConfirmText(String confirmText) {
        this.confirmText = confirmText;
        return this;
    }

    public String getCancelText() {
        return cancelText;
    }

    public RequestPermissionDialog setEnsureText(String ensureText) {
        this.ensureText = ensureText;
        return this;
    }

    public String getEnsureText() {
        return ensureText;
    }

    public RequestPermissionDialog setCancelText(String cancelText) {
        this.cancelText = cancelText;
        return this;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean isHideButtons() {
        return hideButtons;
    }

    public RequestPermissionDialog setHideButtons(boolean hideButtons) {
        this.hideButtons = hideButtons;
        return this;
    }

    private void configureWebView(WebView webView) {
        WebSettings settings = webView.getSettings();
        // support js
        settings.setJavaScriptEnabled(true);
        // Lets scripts open windows without a user gesture, which leads to onCreateWindow below.
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        // close zoom controller
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);

        // support auto adapt view size
        settings.setDefaultTextEncodingName("utf-8");
        settings.setUseWideViewPort(false);
        settings.setLoadWithOverviewMode(true);

        // support dom store
        settings.setDomStorageEnabled(true);
        settings.setSaveFormData(true);

        // support multi window
        settings.setSupportMultipleWindows(true);

        settings.setAppCacheEnabled(true);

        //support plugin
        settings.setPluginState(WebSettings.PluginState.ON);

        // Resources referenced by the content are fetched without using the HTTP cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        //close bounces
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // acceleration
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            settings.setLoadsImagesAutomatically(true);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            settings.setLoadsImagesAutomatically(false);
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                           SslError error) {
                // Any SSL error cancels that load rather than continuing it.
                handler.cancel(); // Android default handle...
            }

            // external browser
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Every navigation from the content is handed to an ACTION_VIEW intent, and
                // returning true keeps the WebView on its current page; when no app can handle the
                // intent, the exception is only logged.
                Uri uriAction = Uri.parse(request.getUrl().toString());
                Intent intent = new Intent(Intent.ACTION_VIEW, uriAction);
                try {
                    context.startActivity(intent);
                } catch (android.content.ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // Handles window.open and links that target a new window, since multiple windows
                // are enabled above. A new WebView is added as a child of this one and returned
                // through the transport message, and its client sends each URL it would load to an
                // ACTION_VIEW intent.
                WebView newWebView = new WebView(context);
                view.addView(newWebView);
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                newWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Uri uriAction = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uriAction);
                        try {
                            context.startActivity(intent);
                        } catch (android.content.ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                });
                return true;
            }
        });
    }

    private String buildHtml(String content){
        StringBuilder builder = new StringBuilder();
        // The viewport meta fixes the width to the device and blocks user scaling, and the style
        // keeps images within the page width.
        String header = "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\"> <style>img{max-width: 100%; width:auto; height:auto!important;}</style></head><body>";
        String footer = "</body></html>";
        // Content is inserted as raw HTML, so any markup in it is rendered.
        builder.append(header).append(content).append(footer);
        return builder.toString();
    }

    /**
     * One method per button: onGotoSettings for goto_settings, onRefuse for refuse_btn and
     * onEnsure for ensure_btn.
     */
    public interface DialogActionListener {
        void onGotoSettings();

        void onRefuse();

        void onEnsure();
    }
}
