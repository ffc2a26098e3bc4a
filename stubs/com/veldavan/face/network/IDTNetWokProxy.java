/*
 * Stand-in for the face-verification and OCR SDK that the app bundles and that cannot be had
 * here. Called members only.
 * The SDK's pluggable network layer.
 */
package com.veldavan.face.network;

import android.content.Context;

import java.util.Map;

public interface IDTNetWokProxy {
    boolean checkSMSCode(Map<String, Object> postData, APICallback<Map<String, Object>> callback);

    void initNetwork(Context context, Map<String, Object> info);

    boolean requestSMSVerifyCode(Map<String, Object> postData, APICallback<Map<String, Object>> callback);

    boolean zimFileUpload(Map<String, Object> postData, APICallback<Map<String, Object>> callback);

    boolean zimInit(Map<String, Object> postData, APICallback<Map<String, Object>> callback);

    boolean zimNfcVerify(Map<String, Object> postData, APICallback<Map<String, Object>> callback);

    boolean zimOCRConfirm(Map<String, Object> postData, APICallback<Map<String, Object>> callback);

    boolean zimOCRIdentify(Map<String, Object> postData, APICallback<Map<String, Object>> callback);

    boolean zimUploadLog(Map<String, Object> postData, APICallback<Map<String, Object>> callback);

    boolean zimValidate(Map<String, Object> postData, APICallback<Map<String, Object>> callback);
}
