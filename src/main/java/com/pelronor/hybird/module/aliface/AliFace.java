/*
 * Bridges a web page in an MDWebview to face verification: the page calls public methods with a
 * JSON params string and a callback id, and replies go back through callbackToJs, which fills a
 * CallbackInfo and hands it to excuteCallbackOnMainThread. getBizCode picks a verification route
 * by checking whether any app handles the alipays scheme. certFace passes certifyId and url from
 * the page, plus the SDK's own bizCode, to the Alipay verify SDK's startService and forwards its
 * response map to the page as JSON text.
 */
package com.pelronor.hybird.module.aliface;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.alibaba.fastjson.JSON;
import com.alipay.mobile.android.verify.sdk.ServiceFactory;
import com.alipay.mobile.android.verify.sdk.interfaces.ICallback;
import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AliFace extends MDModule {

    public AliFace(Context context, MDWebview mdWebview) {
        super(context, mdWebview);
    }

    public void toast(String params, String callback) {
        JSONObject jb2 = new JSONObject();

        try {
            jb2.put("status", "true");
            jb2.put("hello", "hello");
            String abc = jb2.optString("hello");
            if (jb2.optString("abc") == null) {
                jb2.put("status", "123456");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replies with code 0 and a success message when a bizCode was found, otherwise code -1 and an
     * empty message. The Context overload below returns a non-empty constant in both branches, so
     * the reply carries code 0.
     */
    public void getBizCode(String params, String callbackId) {
        String bizCode = getBizCode(mContext);
        int status = -1;
        String errMsg = "";
        if (!MDTextUtil.isEmpty(bizCode)) {
            status = 0;
            errMsg = "获取成功";
        }

        JSONObject jb2 = new JSONObject();
        try {
            jb2.put("code", status);
            jb2.put("msg", errMsg);
            jb2.put("bizCode", bizCode);
            callbackToJs(callbackId, jb2.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a VIEW intent for the alipays startApp URI and asks the PackageManager whether any
     * activity resolves it. If one does, the Alipay app route is chosen; otherwise the plain SDK
     * route is chosen.
     */
    public String getBizCode(Context context) {
        String apSId = "alipays://platformapi/startApp";
        Uri uri = Uri.parse(apSId);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            return "FACE_ALIPAY_SDK";
        } else {
            return "FACE_SDK";
        }
    }

    /**
     * Holds the callback id of the most recent certFace call; each call overwrites it.
     */
    String mFuncActivityCallback;

    public void certFace(String params, final String callbackId) {
        try {
            JSONObject param = new JSONObject(params);
            // optString turns a missing certifyId or url into an empty string instead of throwing.
            String aliCertifyId = param.optString("certifyId");
            String aliUrl = param.optString("url");
            mFuncActivityCallback = callbackId;
            com.alibaba.fastjson.JSONObject aliParams = new com.alibaba.fastjson.JSONObject();
            aliParams.put("url", aliUrl);
            aliParams.put("certifyId", aliCertifyId);
            String aliBizCode = ServiceFactory.build().getBizCode(mContext);
            // bizCode is sent only when the SDK returns a non-empty value.
            if (!MDTextUtil.isEmpty(aliBizCode)) {
                aliParams.put("bizCode", aliBizCode);
            }
            // mContext must be an Activity. A failed cast or bad params JSON is caught below and
            // answered as an error.
            ServiceFactory.build().startService((Activity) mContext, aliParams, new ICallback() {

                @Override
                public void onResponse(Map<String, String> map) {
                    //map转json String
                    String result = JSON.toJSONString(map);
                    // Replies to the callbackId captured when certFace was called, so the reply
                    // goes to that call's page callback.
                    callbackToJs(callbackId, result);
                }
            });

        } catch (Exception e) {
            // Errors reach the page in the error field with data left unset, unlike callbackToJs,
            // which sets data and clears error.
            CallbackInfo callbackInfo = new CallbackInfo();
            callbackInfo.callbackId = callbackId;
            callbackInfo.error = e.toString();
            excuteCallbackOnMainThread(callbackInfo);
        }
    }

    private void callbackToJs(String callbackId, String msg) {
        CallbackInfo callbackInfo = new CallbackInfo();
        callbackInfo.callbackId = callbackId;
        callbackInfo.data = msg;
        callbackInfo.error = null;
        excuteCallbackOnMainThread(callbackInfo);
    }
}
