/*
 * Connects script calls from the web view to the Alipay SDK for payment and account authorization,
 * and answers each call through its callback id. payOrder sends a ready order string, while pay
 * builds and signs one from request fields and third-party config. Both pick the sandbox or online
 * environment, run PayTask.payV2 on a new thread and post the result map to mHandler, which turns
 * the status into a {"code": ...} JSON reply. auth runs OpenAuthTask, and its callback replies on
 * the main thread with code, msg and result. payCallback and authCallback hold only the latest id,
 * so calls that overlap share one reply target.
 */
package com.pelronor.hybird.module.aliPay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alipay.sdk.app.EnvUtils;
import com.alipay.sdk.app.OpenAuthTask;
import com.alipay.sdk.app.PayTask;
import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.md.engine.window.MDActivity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付宝支付扩展模块
 */
public class AliPay extends MDModule{

    /**
     * Message.what tag set by both pay threads and matched in handleMessage; any other tag falls
     * to the default branch and is ignored.
     */
    private static final int SDK_PAY_FLAG = 1;
    // 商户私钥，pkcs8格式，从第三方配置中读取
    private String RSA_PRIVATE = "";

    /**
     * Rebuilt on every getJsonObj call; only the returned string is used, so the field just keeps
     * the last reply built.
     */
    private JSONObject resultObj;
    /**
     * Callback id of the latest pay or payOrder call; every pay result is sent to whatever this
     * holds when the handler runs.
     */
    private String payCallback;
    public String authCallback;

    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * creates this module, and pay results are handled there rather than on the worker thread.
     */
    @SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case SDK_PAY_FLAG: {
            	
                String logMsg = msg.obj.toString();
                System.out.println(logMsg);
                @SuppressWarnings("unchecked")
				PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                // 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
                payResult.getResult();
                String resultStatus = payResult.getResultStatus();
                // 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
                if (TextUtils.equals(resultStatus, "9000")) {
                	gethandleRet(payCallback, "9000");
                } else if(TextUtils.equals(resultStatus, "8000")){
                	// 判断resultStatus 为非“9000”则代表可能支付失败
                	// “8000”代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
                	gethandleRet(payCallback, "8000");
                }else{
                    // 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
                	String[] ret = {"4000","4001","4003","4004","4005","4006","4010","6000","6001","0001","0002","0003"};
                	// A status in the failure list is sent by this loop, and any other status by
                	// the contains check below, so each status gives one callback: "6001" matches
                	// here, while an unlisted "5000" is sent by the check below.
                	for(int i = 0; i < ret.length; i++){
                		if(TextUtils.equals(resultStatus, ret[i])){
                        	gethandleRet(payCallback, ret[i]);
                		}
                	}
                	if(!Arrays.asList(ret).contains(resultStatus)){
                		gethandleRet(payCallback, resultStatus);
                	}
                }
                break;
            }
            default:
                break;
            }
        }
    };

    public AliPay(Context mContext, MDWebview mdWebview) {
        super(mContext, mdWebview);
    }

    /**
     * params must be JSON with a ready orderInfo and an optional sandboxEnv flag; nothing is
     * signed here. Empty params only logs and returns without setting payCallback. If params is
     * not JSON or lacks orderInfo, the exception is caught, no thread starts and no callback is
     * sent.
     */
    public void payOrder(String params,final String callbackId){

        if(MDTextUtil.isEmpty(params)){
        	MDModlueUtil.log("参数不能为空");
            return;
        }
        payCallback = callbackId;
        try {
            JSONObject jsonObject = new JSONObject(params);
            final String orderInfo = jsonObject.getString("orderInfo");
            // A missing sandboxEnv reads as false and selects ONLINE; the environment is a static
            // setting, so it is set on every call and no earlier sandbox call carries over.
            if(jsonObject.optBoolean("sandboxEnv")){
                //设置支付环境为沙箱
                EnvUtils.setEnv(EnvUtils.EnvEnum.SANDBOX);
            }else{
                EnvUtils.setEnv(EnvUtils.EnvEnum.ONLINE);
            }
            Runnable payRunnable = new Runnable() {
                @Override
                public void run() {
                    // payV2 blocks until the user leaves the payment screen, which is why it runs
                    // on its own thread. mContext must be an MDActivity, or this cast throws on
                    // the worker thread, outside the surrounding try.
                    PayTask alipay = new PayTask((MDActivity) mContext);
                    Map<String, String> result = alipay.payV2(orderInfo, true);
                    Message msg = new Message();
                    msg.what = SDK_PAY_FLAG;
                    msg.obj = result;
                    mHandler.sendMessage(msg);
                }
            };
            // 必须异步调用
            Thread payThread = new Thread(payRunnable);
            payThread.start();

        }catch (Exception e){
        }

    }
    /**
     * 调用支付宝支付功能
     * @param params 支付参数
     */
    public void pay(String params,final String callbackId) {
        // payCallback is set before the empty check, unlike payOrder. params needs subject, body,
        // amount and tradeNO, and a missing key throws and is caught with no payment started.
        // getOrderInfo must run before sign, because it loads RSA_PRIVATE from config.
        payCallback = callbackId;
         if(MDTextUtil.isEmpty(params)){
         	return;
         }
        try {
            JSONObject jsonObject = new JSONObject(params);
            if(jsonObject.optBoolean("sandboxEnv")){
                EnvUtils.setEnv(EnvUtils.EnvEnum.SANDBOX);
            }else{
                EnvUtils.setEnv(EnvUtils.EnvEnum.ONLINE);
            }
            // 订单
            String orderInfo = getOrderInfo(jsonObject.getString("subject"), jsonObject.getString("body"), jsonObject.getString("amount"),jsonObject.getString("tradeNO"));

            // 完整的符合支付宝参数规范的订单信息，对订单做RSA 签名
            final String payInfo = orderInfo + "&sign=\"" + sign(orderInfo) + "\"&" + getSignType();

            Runnable payRunnable = new Runnable() {

                @Override
                public void run() {
                    // 构造PayTask 对象
                    PayTask alipay = new PayTask((MDActivity) mContext);
                    // 调用支付接口，获取支付结果
                    Map<String, String> result = alipay.payV2(payInfo, true);

                    Message msg = new Message();
                    msg.what = SDK_PAY_FLAG;
                    msg.obj = result;
                    mHandler.sendMessage(msg);
                }
            };

            // 必须异步调用
            Thread payThread = new Thread(payRunnable);
            payThread.start();

        } catch (Exception e) {

        }

    }

    /**
     * sign the order info. 对订单信息进行签名
     *
     * @param content
     *            待签名订单信息
     */
    private String sign(String content) {
        // Signs with RSA_PRIVATE as last set by getOrderInfo; if that has not run yet, the field
        // still holds its initial value.
        return SignUtils.sign(content, RSA_PRIVATE);
    }

    /**
     * get the sign type we use. 获取签名方式
     *
     */
    private String getSignType() {
        // Appended after the quoted sign value, so the payment string ends with &sign_type="RSA".
        return "sign_type=\"RSA\"";
    }

    /**
     * create the order info. 创建订单信息
     *
     */
    private String getOrderInfo(String subject, String body, String price, String tradeNO) {

        // 从第三方配置中读取商户信息、私钥及异步通知地址
        String thirdConfigInfo = MDModlueUtil.getThirdConfigInfo("aliPay", mContext);
        // partner and seller stay null when no config exists or it fails to parse, and string
        // concatenation then writes them into the order as the text null.
        String partner = null;
        String seller = null;
        String notifyUrl = "http://notify.msp.hk/notify.htm";
        if (!TextUtils.isEmpty(thirdConfigInfo)) {
            try {
                JSONObject config = new JSONObject(thirdConfigInfo);
                partner = config.optString("payPartner");
                seller = config.optString("paySeller");
                // Side effect: sets the key that sign reads next in pay.
                RSA_PRIVATE = config.optString("payRsaPriKey");
                // The default URL is kept when the config has no payNotifyUrl, since optString
                // falls back to it.
                notifyUrl = config.optString("payNotifyUrl", notifyUrl);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // 签约合作者身份ID
        String orderInfo = "partner=" + "\"" + partner + "\"";

        // 签约卖家支付宝账号
        orderInfo += "&seller_id=" + "\"" + seller + "\"";

        // 商户网站唯一订单号
        orderInfo += "&out_trade_no=" + "\"" + tradeNO + "\"";

        // 商品名称
        orderInfo += "&subject=" + "\"" + subject + "\"";

        // 商品详情
        orderInfo += "&body=" + "\"" + body + "\"";

        // 商品金额
        orderInfo += "&total_fee=" + "\"" + price + "\"";

        // 服务器异步通知页面路径
        orderInfo += "&notify_url=" + "\"" + notifyUrl + "\"";

        // 接口名称， 固定值
        orderInfo += "&service=\"mobile.securitypay.pay\"";

        // 支付类型， 固定值
        orderInfo += "&payment_type=\"1\"";

        // 参数编码， 固定值
        orderInfo += "&_input_charset=\"utf-8\"";

        // 设置未付款交易的超时时间
        // 默认30分钟，一旦超时，该笔交易就会自动被关闭。
        // 取值范围：1m～15d。
        // m-分钟，h-小时，d-天，1c-当天（无论交易何时创建，都在0点关闭）。
        // 该参数数值不接受小数点，如1.5h，可转换为90m。
        orderInfo += "&it_b_pay=\"30m\"";

        // 支付宝处理完请求后，当前页面跳转到商户指定页面的路径，可空
        orderInfo += "&return_url=\"m.alipay.com\"";

        // Each value is quoted and joined with &: tradeNO 123 and amount 0.01 give
        // ...&out_trade_no="123"...&total_fee="0.01"....
        return orderInfo;
    }

    /**
     * Gson fills AlipayContent from params, and keys missing from the JSON keep the field
     * defaults, so bizType 0 and authGoH5 true.
     */
    public void auth(String params,String callbackId){
        authCallback = callbackId;
        AlipayContent content = MDGsonUtil.getInstance().fromJson(params, AlipayContent.class);
        Map<String, String> map = new HashMap<String, String>();
        map.put("url", content.authUrl);
        // Requires mContext to be an MDMainActivity, or the cast throws.
        OpenAuthTask openAuthTask = new OpenAuthTask((MDMainActivity) mContext);

        OpenAuthTask.BizType bizType = OpenAuthTask.BizType.AccountAuth;
        // Codes outside 0 to 2 match no case and keep the AccountAuth default set above.
        switch (content.bizType) {
            case 0:
                bizType = OpenAuthTask.BizType.AccountAuth;
                break;
            case 1:
                bizType = OpenAuthTask.BizType.Invoice;
                break;
            case 2:
                bizType = OpenAuthTask.BizType.Deduct;
                break;
        }
        openAuthTask.execute("mdlfe://", bizType, map, OpenAuthTaskcallback, content.authGoH5);



    }

    /**
     * Builds {"code": ret}, so "9000" becomes {"code":"9000"}, and sends it to the payCallback
     * field with no error.
     */
    private void gethandleRet(String callbackId, String ret) {
        try {
            JSONObject resultCode = new JSONObject();
            resultCode.put("code", ret);
            handleCallback(payCallback, resultCode.toString(), null);
        } catch (Exception e) {
        }
    }
    /**
     * Three-argument form used by the pay path; its parameter order differs from the public
     * two-argument handleCallback below.
     */
    private void handleCallback(String callbackId,String data,String error){
        CallbackInfo info = new CallbackInfo();
        info.callbackId = callbackId;
        info.data = data;
        info.error = error;
        this.excuteCallback(info);
    }

    /**
     * Builds {code, msg, result}, leaving result out when it is empty, and returns the text.
     */
    private String getJsonObj(int code,String msg,String result){
        resultObj = new JSONObject();
        try {
            resultObj.put("code", code);
            resultObj.put("msg",msg);
            if(!MDTextUtil.isEmpty(result)){
                resultObj.put("result", result);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultObj.toString();
    }
    /**
     * Nests result as an object: a 9000 auth gives
     * {"code":9000,"msg":...,"result":{"authCode":...}}, and other codes still include an empty
     * result object because it is never null.
     */
    private String getJsonObj(int code,String msg,JSONObject result){
        resultObj = new JSONObject();
        try {
            resultObj.put("code", code);
            resultObj.put("msg",msg);
            if(result != null){
                resultObj.put("result", result);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultObj.toString();
    }
    public void handleCallback(String data,String callbackId){
        CallbackInfo info = new CallbackInfo();
        info.callbackId = callbackId;
        info.data = data;
        info.error = null;
        this.excuteCallback(info);
    }
    /**
     * Used by the auth callback so the reply reaches the script through the main-thread path.
     */
    public void handleCallbackOnUi(String data, String callbackId){
        CallbackInfo info = new CallbackInfo();
        info.callbackId = callbackId;
        info.data = data;
        info.error = null;
        excuteCallbackOnMainThread(info);
    }

    /**
     * Every outcome is sent with the same msg text; code tells success from failure.
     */
    private OpenAuthTask.Callback OpenAuthTaskcallback = new OpenAuthTask.Callback() {
        @Override
        public void onResult(int code, String reson, Bundle bundle) {
            // >> deal with the result.
            JSONObject rtnParams = new JSONObject();
            // The bundle is read only on 9000, so other codes never touch it and send an empty
            // result.
            if(code == 9000) {
                String authCode = bundle.getString("auth_code");
                String appId = bundle.getString("app_id");
                String resultCode = bundle.getString("result_code");
                String scope = bundle.getString("scope");
                String state = bundle.getString("state");

                try {
                    rtnParams.put("authCode", authCode);
                    rtnParams.put("appId", appId);
                    rtnParams.put("resultCode", resultCode);
                    rtnParams.put("scope", scope);
                    rtnParams.put("state", state);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            handleCallbackOnUi(getJsonObj(code,"返回成功！",rtnParams), authCallback);
        }

    };
}
