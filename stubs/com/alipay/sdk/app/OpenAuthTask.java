/*
 * Stand-in for the Alipay pay SDK's com.alipay.sdk.app.OpenAuthTask (account authorisation, a
 * sign-in service, not rebuilt). Called members only. Nothing is ever authorised: the callback
 * answers 6001 (the user left without authorising) with an empty bundle.
 */
package com.alipay.sdk.app;

import android.app.Activity;
import android.os.Bundle;

import java.util.Map;

public class OpenAuthTask {
    public enum BizType {
        AccountAuth,
        Invoice,
        Deduct
    }

    public interface Callback {
        void onResult(int code, String memo, Bundle bundle);
    }

    public OpenAuthTask(Activity activity) {
    }

    /**
     * Answers at once and ignores scheme, bizType, params and isShowLoading, while the real task
     * opens Alipay and answers later.
     */
    public void execute(String scheme, BizType bizType, Map<String, String> params, Callback callback, boolean isShowLoading) {
        callback.onResult(6001, "未授权", new Bundle());
    }
}
