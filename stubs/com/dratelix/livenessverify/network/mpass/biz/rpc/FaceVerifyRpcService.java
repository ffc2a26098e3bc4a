/*
 * Stand-in for the face-verification and OCR SDK that the app bundles and that cannot be had
 * here. Called members only.
 * A plain stand-in of the verification RPC server: it calls no gateway and answers from the
 * request it gets. A request without zimId (or an SMS check without mobile and code) is refused
 * with RpcException BAD_REQUEST; otherwise it answers OK_SUCCESS for that zimId.
 */
package com.dratelix.livenessverify.network.mpass.biz.rpc;

import android.content.Context;

import com.dratelix.livenessverify.network.mpass.biz.model.ZimInitGwRequest;
import com.dratelix.livenessverify.network.mpass.biz.model.ZimInitGwResponse;
import com.dratelix.livenessverify.network.mpass.biz.model.ZimOcrMobileRequest;
import com.dratelix.livenessverify.network.mpass.biz.model.ZimOcrMobileResponse;
import com.dratelix.livenessverify.network.mpass.biz.model.ZimSMSMobileRequest;
import com.dratelix.livenessverify.network.mpass.biz.model.ZimSMSMobileResponse;
import com.dratelix.livenessverify.network.mpass.biz.model.ZimValidateGwResponse;
import com.dratelix.livenessverify.network.mpass.biz.model.ZimValidateJsonGwRequest;
import com.dratelix.livenessverify.network.mpass.biz.rpc.exception.RpcException;

import java.util.ArrayList;
import java.util.List;

public class FaceVerifyRpcService {
    private static final FaceVerifyRpcService instance = new FaceVerifyRpcService();
    private String remoteUrl;
    private List<String> urls = new ArrayList<>();
    private Context context;

    public static FaceVerifyRpcService getRpcService() {
        return instance;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public void setUrls(List<String> urls) {
        this.urls = urls;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public ZimInitGwResponse faceVerifyInit(ZimInitGwRequest request) {
        ZimInitGwResponse response = new ZimInitGwResponse();
        fill(response, request == null ? null : request.zimId);
        return response;
    }

    public ZimValidateGwResponse faceVerifyValidate(ZimValidateJsonGwRequest request) {
        ZimValidateGwResponse response = new ZimValidateGwResponse();
        fill(response, request == null ? null : request.zimId);
        return response;
    }

    public ZimOcrMobileResponse ocrIdentify(ZimOcrMobileRequest request) {
        ZimOcrMobileResponse response = new ZimOcrMobileResponse();
        response.zimId = zimId(request == null ? null : request.zimId);
        response.retCodeSub = "OK_SUCCESS";
        response.retMessageSub = "识别成功";
        return response;
    }

    public ZimSMSMobileResponse sendSMSCode(ZimSMSMobileRequest request) {
        if (request == null || request.mobile == null) {
            throw new RpcException(RpcException.BAD_REQUEST, "缺少手机号");
        }
        ZimSMSMobileResponse response = new ZimSMSMobileResponse();
        response.zimId = request.zimId;
        response.retCodeSub = "OK_SUCCESS";
        response.retMessageSub = "验证码已发送";
        return response;
    }

    public ZimSMSMobileResponse checkSMSCode(ZimSMSMobileRequest request) {
        if (request == null || request.mobile == null || request.code == null) {
            throw new RpcException(RpcException.BAD_REQUEST, "缺少手机号或验证码");
        }
        ZimSMSMobileResponse response = new ZimSMSMobileResponse();
        response.zimId = request.zimId;
        response.retCodeSub = "OK_SUCCESS";
        response.retMessageSub = "验证码正确";
        return response;
    }

    private static String zimId(String zimId) {
        if (zimId == null || zimId.isEmpty()) {
            throw new RpcException(RpcException.BAD_REQUEST, "缺少 zimId");
        }
        return zimId;
    }

    private static void fill(Object response, String zimId) {
        String id = zimId(zimId);
        if (response instanceof ZimInitGwResponse) {
            ((ZimInitGwResponse) response).zimId = id;
            ((ZimInitGwResponse) response).retCodeSub = "OK_SUCCESS";
            ((ZimInitGwResponse) response).retMessageSub = "初始化成功";
        } else {
            ((ZimValidateGwResponse) response).zimId = id;
            ((ZimValidateGwResponse) response).retCodeSub = "OK_SUCCESS";
            ((ZimValidateGwResponse) response).retMessageSub = "认证通过";
        }
    }
}
