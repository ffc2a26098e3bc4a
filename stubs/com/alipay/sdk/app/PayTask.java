/*
 * Stand-in for the Alipay pay SDK's com.alipay.sdk.app.PayTask (a billing service, not rebuilt).
 * Called members only. No payment is ever made: every order answers unpaid, resultStatus 6001
 * (the payer left without paying), unless a test sets another unpaid status.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public static String resultStatus = "6001";

    public PayTask(Activity activity) {
    }

    /**
     * Returns at once and ignores orderInfo and showLoading, while the real payV2 blocks while
     * Alipay handles the order.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", resultStatus);
        result.put("result", "");
        result.put("memo", "未支付");
        return result;
    }
}
