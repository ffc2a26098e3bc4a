/*
 * Stand-in for the Alipay pay SDK's com.alipay.sdk.app.PayTask (a billing service, not rebuilt).
 * Called members only. No payment is ever made: every order answers unpaid, resultStatus 6001
 * (the payer left without paying).
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "未支付");
        return result;
    }
}
