/*
 * Stand-in for the Alipay verify SDK's ICallback (identity verification, a sign-in service, not
 * rebuilt).
 */
package com.alipay.mobile.android.verify.sdk.interfaces;

import java.util.Map;

public interface ICallback {
    void onResponse(Map<String, String> response);
}
