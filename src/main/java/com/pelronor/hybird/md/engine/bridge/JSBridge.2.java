package com.pelronor.hybird.md.engine.bridge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.widget.DatePicker;
import android.widget.TimePicker;
import com.pelronor.ActionSheet;
import com.pelronor.DialogUtil;
import com.pelronor.HttpCallback;
import com.pelronor.HttpErrorUtil;
import com.pelronor.HttpManager;
import com.pelronor.LocalNotificationManager;
import com.pelronor.RequestParam;
import com.pelronor.RequestPermissionDialog;
import com.pelronor.ScriptUtil;
import com.pelronor.ToastUtil;
import com.pelronor.hybird.md.engine.context.MDApplication;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.entity.MDDownload;
import com.pelronor.hybird.md.engine.entity.MDRequest;
import com.pelronor.hybird.md.engine.entity.UIActionSheetParam;
import com.pelronor.hybird.md.engine.entity.UIAlertParam;
import com.pelronor.hybird.md.engine.entity.UIDatePickerParam;
import com.pelronor.hybird.md.engine.entity.UIPromptParam;
import com.pelronor.hybird.md.engine.entity.UIToastParam;
import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.util.MDBuildConfigUtil;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.util.MDHttpUtil;
import com.pelronor.hybird.md.engine.util.MDJsonUtil;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class JSBridge extends MDModule implements INativieMethod {
    private final static int REQUEST_CODE2 = 103;

    private ProgressDialog progressDialog;
    LocationManager locationManager;
    Criteria criteria;
    LocationListener locationListener;
    public String grantCallbackId;
    private double accuracy;
    private UIActionSheetParam actionSheetParam = null;

    public static final String RESTART_ACTION = "com.pelronor.micro.restart";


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

            if (restart) {

                LocalBroadcastManager okReceiver = LocalBroadcastManager.getInstance(mContext.getApplicationContext());

                if (((MDMainActivity) mContext).broadcastReceiverMap.containsKey("com.pelronor.micro.startnew")) {
                    okReceiver.unregisterReceiver(((MDMainActivity) mContext).broadcastReceiverMap.get("com.pelronor.micro.startnew").getReceiver());
                    ((MDMainActivity) mContext).broadcastReceiverMap.remove("com.pelronor.micro.startnew");
                }
                openMApp(appId, appParams);

            }

        }
    }

    //接口请求
    public void ajax(String params, final String callbackId) {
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
        if (req.method.equals("instance")) {
            req.url = Uri.encode(req.url, "/?:=&#@+$");
        }
        HttpCallback callback = new HttpCallback() {
            @Override
            public void onSuccess(Map<String, Object> headersMap, String body) {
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
                HttpCallback callback = new HttpCallback() {


                    @Override
                    public void onFailure(int code, String msg) {
                        jsonObject.put("state", 2); //2代表加载失败，0代表加载中，1代表加载成功
                        callbackInfo.data = jsonObject.toString();
                        excuteCallback(callbackInfo);
                    }

                    @Override
                    public void onProgress(long current, long total) {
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
                HttpManager.getInstance().download(downloadFile.url, file.getParentFile().getAbsolutePath(), file.getName(), downloadFile.url, callback);
            }
        });
    }

    //取消下载加载文件请求
    public void cancelDownload(String params, final String callping) {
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
        if (MDTextUtil.isEmpty(params)) {
            return "0";
        }
        return String.valueOf(LocalNotificationManager.getInstance(mContext).send(params, mContext));
    }


    /**
     * 取消推送消息
     */
    public void cancelLocalNotification(String params, String callbackFunc) {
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



    class ActionKind {
        public final static int TYPE_1 = 1;
        public final static int TYPE_2 = 2;
        public final static int TYPE_3 = 3;
        public final static int TYPE_4 = 4;
        public final static int TYPE_5 = 5;
        public final static int TYPE_6 = 6;

        String name;
        int code;

        public ActionKind(String name, int code) {
            this.name = name;
            this.code = code;
        }
    }

}
