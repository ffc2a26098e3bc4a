/*
 * Stand-in for the Alipay verify SDK's ServiceFactory (identity verification, a sign-in service,
 * not rebuilt). Called members only. Nobody is ever verified: startService answers resultStatus
 * 6001 (not verified) for the certifyId it was given.
 */
package com.alipay.mobile.android.verify.sdk;

import android.app.Activity;
import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.alipay.mobile.android.verify.sdk.interfaces.ICallback;

import java.util.HashMap;
import java.util.Map;

public class ServiceFactory {

    public static ServiceFactory build() {
        return new ServiceFactory();
    }

    public String getBizCode(Context context) {
        return "FACE_SDK";
    }

    /**
     * Answers before returning and ignores the activity, while the real service opens its
     * verification flow and answers afterwards.
     */
    public void startService(Activity activity, JSONObject params, ICallback callback) {
        Map<String, String> response = new HashMap<>();
        response.put("resultStatus", "6001");
        response.put("certifyId", params.getString("certifyId"));
        response.put("msg", "未认证");
        callback.onResponse(response);
    }
}
