/*
 * Connects the face-verification flow to a shared FaceVerifyRpcService singleton. Most calls read
 * postData's "data" entry as a JSON string and parse it with fastjson into a gateway request
 * model. They then run the RPC on a ThreadControl worker thread and answer through APICallback
 * with a map holding the JSON-serialized response under "data". Response sub-codes go to
 * ToygerConfig, RPC timings go to RecordService, and when LogUtils.needLog() is on, requests and
 * responses are saved locally by zimId. initNetwork gives the RPC service its URLs and context and
 * fills logUploadUrls, the one mutable field, which zimUploadLog rotates through after failures;
 * zimFileUpload instead runs on the caller's thread.
 */
package com.dratelix.livenessverify.network;

import android.content.Context;

import antdigitalfacadeverify.d;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dratelix.livenessverify.network.mpass.biz.model.ZimInitGwRequest;
import com.dratelix.livenessverify.network.mpass.biz.model.ZimInitGwResponse;
import com.dratelix.livenessverify.network.mpass.biz.model.ZimOcrMobileRequest;
import com.dratelix.livenessverify.network.mpass.biz.model.ZimOcrMobileResponse;
import com.dratelix.livenessverify.network.mpass.biz.model.ZimSMSMobileRequest;
import com.dratelix.livenessverify.network.mpass.biz.model.ZimSMSMobileResponse;
import com.dratelix.livenessverify.network.mpass.biz.model.ZimValidateGwResponse;
import com.dratelix.livenessverify.network.mpass.biz.model.ZimValidateJsonGwRequest;
import com.dratelix.livenessverify.network.mpass.biz.rpc.FaceVerifyRpcService;
import com.dratelix.livenessverify.network.mpass.biz.rpc.exception.IRpcException;
import com.dratelix.livenessverify.network.mpass.biz.rpc.exception.RpcException;
import com.veldavan.face.ToygerConfig;
import com.veldavan.face.config.OSSConfig;
import com.veldavan.face.log.RecordService;
import com.veldavan.face.network.APICallback;
import com.veldavan.face.network.IDTNetWokProxy;
import com.veldavan.face.thread.DTFVerifyRunnable;
import com.veldavan.face.thread.ThreadControl;
import com.veldavan.face.utils.LogUtils;
import com.veldavan.face.utils.OSSUploadUtils;
import com.veldavan.face.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetworkPresenter implements IDTNetWokProxy {

	/**
	 * Reported as the string "-1" when zimNfcVerify or zimValidate fails with an exception that is
	 * not an IRpcException, and used as zimOCRIdentify's default failure code.
	 */
	public static final int NET_EXCEPTION_CODE = -1;

	/**
	 * Log-upload gateways, always tried from index 0; initNetwork replaces the list, and
	 * zimUploadLog's error callback locks on it while removing a failed URL and retrying.
	 */
	private List<String> logUploadUrls = new ArrayList<String>();

	/**
	 * Parses "data" into a ZimSMSMobileRequest and runs the RPC check on a worker thread. A null
	 * postData gives onError with all-null arguments, and a null callback turns the call into a
	 * no-op. A "data" value that is missing or not a String leaves the request null, and that null
	 * request is still sent. Returns true in each case, so only the callback carries the outcome.
	 */
	@Override
	public boolean checkSMSCode(Map<String, Object> postData, final APICallback<Map<String, Object>> callback) {
		if (postData == null) {
			if (callback != null) {
				callback.onError(null, null, null);
			}
			return true;
		}
		if (callback == null) {
			return true;
		}
		Object dataObj = postData.get("data");
		ZimSMSMobileRequest request = null;
		if (dataObj instanceof String) {
			try {
				String data = (String) dataObj;
				request = JSONObject.parseObject(data, ZimSMSMobileRequest.class);
			} catch (Throwable e) {
				RecordService.getInstance().recordEvent(4, "checkSMSCode", "status", "error",
						"errMsg", RecordService.getStackTraceString(e));
				if (callback != null) {
					callback.onError(null, null, null);
				}
				return true;
			}
		}
		// Copied to a final local so the anonymous Runnable can capture it.
		final ZimSMSMobileRequest smsRequest = request;

		ThreadControl.runOnMultiThread(new Runnable() {
			@Override
			public void run() {
				FaceVerifyRpcService rpcService = FaceVerifyRpcService.getRpcService();
				ZimSMSMobileResponse zimResult = null;
				String errorMsg = null;
				try {
					long st = System.currentTimeMillis();
					zimResult = rpcService.checkSMSCode(smsRequest);
					// Wall-clock milliseconds around the RPC alone, e.g. start 1000 and end 1250
					// gives "250"; recorded only when no exception was thrown.
					long cost = System.currentTimeMillis() - st;
					RecordService.getInstance().recordEvent(2, "checkSMSCodeResOK", "status", "success",
							"cost", String.valueOf(cost));
				} catch (Throwable e) {
					errorMsg = RecordService.getStackTraceString(e);
				}
				// A null response takes the error branch whether the RPC threw or returned null;
				// in the second case errorMsg stays null.
				if (zimResult != null) {
					Map<String, Object> result = new HashMap<String, Object>();
					result.put("data", JSONObject.toJSONString(zimResult));
					ToygerConfig.getInstance().addCodeMessage(zimResult.retCodeSub, zimResult.retMessageSub);
					if (callback != null) {
						callback.onSuccess(result);
					}
				} else {
					if (callback != null) {
						callback.onError("短信验证码校验失败", errorMsg, null);
					}
				}
			}
		});
		return true;
	}

	/**
	 * Points the shared RPC service at its primary gateway, gives it a list of gateway URLs and
	 * the Android context, and rebuilds logUploadUrls; the info map is not read.
	 */
	@Override
	public void initNetwork(Context context, Map<String, Object> info) {
		FaceVerifyRpcService.getRpcService().setRemoteUrl("https://mgw.mpaas.cn-hangzhou.aliyuncs.com/mgw.htm");
		ArrayList<String> urls = new ArrayList<String>();
		urls.add("https://mgw.mpaas.cn-hangzhou.aliyuncs.com/mgw.htm");
		urls.add("https://rp-mgw.yidun.com/mgw.htm");
		urls.add("https://cn-hangzhou-mgs-gw.cloud.alipay.com/mgw.htm");
		urls.add("https://mgw.realperson.dratelix.com/mgw.htm");
		urls.add("https://mgs.mpaas.cn-hangzhou.aliyuncs.com");
		urls.add("https://mgs-realperson.dratelix.com");
		FaceVerifyRpcService.getRpcService().setUrls(urls);
		FaceVerifyRpcService.getRpcService().setContext(context);
		// A new list replaces the old one. zimUploadLog reads the field each time it picks a URL,
		// so it sees whatever list is current.
		logUploadUrls = new ArrayList<String>();
		// Order matters: uploads start with the first entry and move on only after that entry
		// reports a failure.
		logUploadUrls.add("https://mdap.mpaas.cn-hangzhou.aliyuncs.com");
		logUploadUrls.add("https://mas-realperson.dratelix.com");
		logUploadUrls.add("https://mas.mpaas.cn-hangzhou.aliyuncs.com");
		logUploadUrls.add("https://mdap-realperson.dratelix.com");
		logUploadUrls.add("https://mas-realperson.dratelix.com");
	}

	/**
	 * Same flow as checkSMSCode, except that it calls sendSMSCode, records a different event name
	 * and reports a different error message.
	 */
	@Override
	public boolean requestSMSVerifyCode(Map<String, Object> postData,
									final APICallback<Map<String, Object>> callback) {
		if (postData == null) {
			if (callback != null) {
				callback.onError(null, null, null);
			}
			return true;
		}
		if (callback == null) {
			return true;
		}
		Object dataObj = postData.get("data");
		ZimSMSMobileRequest request = null;
		if (dataObj instanceof String) {
			try {
				String data = (String) dataObj;
				request = JSONObject.parseObject(data, ZimSMSMobileRequest.class);
			} catch (Throwable e) {
				RecordService.getInstance().recordEvent(4, "smsVerifyCode", "status", "error",
						"errMsg", RecordService.getStackTraceString(e));
				if (callback != null) {
					callback.onError(null, null, null);
				}
				return true;
			}
		}
		// Final copy for capture by the Runnable; may be null when "data" was not a String.
		final ZimSMSMobileRequest smsRequest = request;

		ThreadControl.runOnMultiThread(new Runnable() {
			@Override
			public void run() {
				FaceVerifyRpcService rpcService = FaceVerifyRpcService.getRpcService();
				ZimSMSMobileResponse zimResult = null;
				String errorMsg = null;
				try {
					long st = System.currentTimeMillis();
					zimResult = rpcService.sendSMSCode(smsRequest);
					long cost = System.currentTimeMillis() - st;
					RecordService.getInstance().recordEvent(2, "SMSVerifyCodeResOK", "status", "success",
							"cost", String.valueOf(cost));
				} catch (Throwable e) {
					errorMsg = RecordService.getStackTraceString(e);
				}
				if (zimResult != null) {
					Map<String, Object> result = new HashMap<String, Object>();
					result.put("data", JSONObject.toJSONString(zimResult));
					ToygerConfig.getInstance().addCodeMessage(zimResult.retCodeSub, zimResult.retMessageSub);
					if (callback != null) {
						callback.onSuccess(result);
					}
				} else {
					if (callback != null) {
						callback.onError("短信验证码发送异常", errorMsg, null);
					}
				}
			}
		});
		return true;
	}

	/**
	 * Runs the upload on the calling thread, so the caller blocks until OSSUploadUtils returns. A
	 * missing or non-OSSConfig "ossConfig", or a null upload result, gives onError with "NULL" as
	 * the message. Otherwise ret.success chooses between onSuccess(null) and onError with
	 * ret.errMsg. A null callback does not stop the upload.
	 */
	@Override
	public boolean zimFileUpload(Map<String, Object> postData, final APICallback<Map<String, Object>> callback) {
		if (postData == null || !postData.containsKey("ossConfig")) {
			if (callback != null) {
				callback.onError(null, "NULL", null);
			}
			return true;
		}
		Object configObj = postData.get("ossConfig");
		if (!(configObj instanceof OSSConfig)) {
			if (callback != null) {
				callback.onError(null, "NULL", null);
			}
		} else {
			OSSConfig ossConfig = (OSSConfig) configObj;
			// Expects "fileName" as a String and "fileContent" as a byte[]; any other type throws
			// ClassCastException out of this method.
			String fileName = (String) postData.get("fileName");
			byte[] fileBytes = (byte[]) postData.get("fileContent");
			OSSUploadUtils.OssInteralCB ret = OSSUploadUtils.ossUploadFile(ossConfig.OssEndPoint, ossConfig.AccessKeyId,
					ossConfig.AccessKeySecret, ossConfig.SecurityToken, ossConfig.BucketName, fileName, fileBytes);
			if (ret != null ) {
				if (callback != null) {
					if(ret.success){
						callback.onSuccess(null);
					}else{
						callback.onError(null, ret.errMsg, null);
					}
				}
			} else {
				if (callback != null) {
					callback.onError(null, "NULL", null);
				}
			}
		}
		return true;
	}

	/**
	 * Parses "data" into a ZimInitGwRequest, saves the raw postData locally, then runs
	 * faceVerifyInit on a worker thread and maps failures to Z-prefixed error codes.
	 */
	@Override
	public boolean zimInit(Map<String, Object> postData, final APICallback<Map<String, Object>> callback) {
		if (postData == null) {
			if (callback != null) {
				callback.onError(null, null, null);
			}
			return true;
		}
		if (callback == null) {
			return true;
		}
		Object dataObj = postData.get("data");
		ZimInitGwRequest request = null;
		if (dataObj instanceof String) {
			try {
				String data = (String) dataObj;
				request = JSONObject.parseObject(data, ZimInitGwRequest.class);
			} catch (Throwable e) {
				RecordService.getInstance().recordEvent(4,"zimInit","status","error","errMsg",
					RecordService.getStackTraceString(e));
				if (callback != null) {
					callback.onError(null, null, null);
				}
				return true;
			}
		}
		// Id for the local log files; it is the empty string when "data" was absent or not a
		// String, so the saves below still get a non-null id.
		final String logZimId = request == null ? "" : request.zimId;
		// Local logging is wrapped so that any failure there cannot stop the init request.
		try {
			if (LogUtils.needLog()) {
				LogUtils.save(logZimId, "InitDevice", postData.toString());
			}
		} catch (Throwable e) {
			// logging failures are ignored
		}
		final ZimInitGwRequest initRequest = request;
		ThreadControl.runOnMultiThread(new Runnable() {
			@Override
			public void run() {
				FaceVerifyRpcService rpcService = FaceVerifyRpcService.getRpcService();
				Throwable error = null;
				ZimInitGwResponse result = null;
				try {
					long st = System.currentTimeMillis();
					result = rpcService.faceVerifyInit(initRequest);
					long cost = System.currentTimeMillis() - st;
					RecordService.getInstance().recordEvent(2, "InitDeviceResOK", "status", "success",
							"cost", String.valueOf(cost));
					// This inner catch swallows a failure of result.toString() on a null result,
					// so that case still continues to onSuccess.
					try {
						if (LogUtils.needLog()) {
							LogUtils.save(logZimId, "InitDevice", result.toString());
						}
					} catch (Throwable e) {
						// logging failures are ignored
					}
					// A null result is serialized too, so onSuccess follows whenever
					// faceVerifyInit returns without throwing; only the sub-code registration is
					// skipped for null.
					Map<String, Object> ret = new HashMap<>();
					ret.put("data", JSONObject.toJSONString(result));
					if (result != null) {
						ToygerConfig.getInstance().addCodeMessage(result.retCodeSub, result.retMessageSub);
					}
					if (callback != null) {
						callback.onSuccess(ret);
					}
					// Returning here keeps the success path from falling into the error mapping
					// below.
					return;
				} catch (Throwable e) {
					error = e;
				}
				// The checks run in order and the last match wins. Z1012 is the default, Z1028
				// marks an over-rate error, and any error that is not an IRpcException becomes
				// Z7001 whatever the over-rate check said. For example, an IRpcException flagged
				// over-rate gives Z1028, and a plain IOException gives Z7001.
				String errorCode = "Z1012";
				if (RpcException.hasOverRateException(error)) {
					errorCode = "Z1028";
				}
				if (!(error instanceof IRpcException)) {
					errorCode = "Z7001";
				}
				if (callback != null) {
					callback.onError(errorCode, RecordService.getStackTraceString(error), null);
				}
			}
		});

		return true;
	}

	/**
	 * Uses the same request model and faceVerifyValidate RPC as zimValidate; the success event
	 * name differs. Failures report the IRpcException source code, or "-1" for other exceptions.
	 */
	@Override
	public boolean zimNfcVerify(Map<String, Object> postData, final APICallback<Map<String, Object>> callback) {
		if (postData == null) {
			if (callback != null) {
				callback.onError(null, null, null);
			}
			return true;
		}
		if (callback == null) {
			return true;
		}
		Object dataObj = postData.get("data");
		ZimValidateJsonGwRequest request = null;
		if (dataObj instanceof String) {
			try {
				String data = (String) dataObj;
				request = JSONObject.parseObject(data, ZimValidateJsonGwRequest.class);
			} catch (Throwable e) {
				RecordService.getInstance().recordEvent(4,"zimValidate","status","error","errMsg",
					RecordService.getStackTraceString(e));
				if (callback != null) {
					callback.onError(null, null, null);
				}
				return true;
			}
		}
		// request.zimId is read only when logging is on; any Throwable here, including one from a
		// null request, is swallowed and the RPC is still issued.
		try {
			if (LogUtils.needLog()) {
				LogUtils.save(request.zimId, "VerifyDevice", postData.toString());
			}
		} catch (Throwable e) {
			// logging failures are ignored
		}
		final ZimValidateJsonGwRequest validateRequest = request;
		ThreadControl.runOnMultiThread(new Runnable() {
			@Override
			public void run() {
				Exception error = null;
				ZimValidateGwResponse result = null;
				try {
					FaceVerifyRpcService rpcService = FaceVerifyRpcService.getRpcService();
					long st = System.currentTimeMillis();
					result = rpcService.faceVerifyValidate(validateRequest);
					long cost = System.currentTimeMillis() - st;
					RecordService.getInstance().recordEvent(2, "NfcVerifyDeviceResOK", "status", "success",
							"cost", String.valueOf(cost));
					try {
						if (LogUtils.needLog()) {
							LogUtils.save(validateRequest.zimId, "VerifyDevice", result.toString());
						}
					} catch (Throwable e) {
						// logging failures are ignored
					}
					Map<String, Object> ret = new HashMap<>();
					ret.put("data", JSONObject.toJSONString(result));
					if (result != null) {
						ToygerConfig.getInstance().addCodeMessage(result.retCodeSub, result.retMessageSub);
					}
					if (callback != null) {
						callback.onSuccess(ret);
					}
					return;
				} catch (Exception e) {
					error = e;
				}
				// Falls back to NET_EXCEPTION_CODE unless the exception carries a source code via IRpcException.
				int errorCode = NET_EXCEPTION_CODE;
				if (error instanceof IRpcException) {
					// The code travels as a string, e.g. an IRpcException whose getSourceCode()
					// returns 3 is reported as "3".
					errorCode = ((IRpcException)error).getSourceCode();
				}
				if (callback != null) {
					callback.onError(String.valueOf(errorCode),	RecordService.getStackTraceString(error), null);
				}
			}
		});

		return true;
	}

	/**
	 * Does nothing and returns false, the only method here that returns false; the callback is
	 * never invoked.
	 */
	@Override
	public boolean zimOCRConfirm(Map<String, Object> postData, final APICallback<Map<String, Object>> callback) {
		return false;
	}

	/**
	 * Parses "data" into a ZimOcrMobileRequest and runs ocrIdentify on a worker thread. Parse
	 * failures are recorded under the event name "zimValidate". Failures are reported as "-1", or
	 * as Z1028 when the over-rate check matches.
	 */
	@Override
	public boolean zimOCRIdentify(Map<String, Object> postData, final APICallback<Map<String, Object>> callback) {
		if (postData == null) {
			if (callback != null) {
				callback.onError(null, null, null);
			}
			return true;
		}
		if (callback == null) {
			return true;
		}
		Object dataObj = postData.get("data");
		ZimOcrMobileRequest request = null;
		if (dataObj instanceof String) {
			try {
				String data = (String) dataObj;
				request = JSONObject.parseObject(data, ZimOcrMobileRequest.class);
			} catch (Throwable e) {
				RecordService.getInstance().recordEvent(4,"zimValidate","status","error","errMsg",
					RecordService.getStackTraceString(e));
				if (callback != null) {
					callback.onError(null, null, null);
				}
				return true;
			}
		}
		try {
			if (LogUtils.needLog()) {
				LogUtils.save(request.zimId, "OcrDevice", postData.toString());
			}
		} catch (Throwable e) {
			// logging failures are ignored
		}
		final ZimOcrMobileRequest ocrRequest = request;
		ThreadControl.runOnMultiThread(new Runnable() {
			@Override
			public void run() {
				FaceVerifyRpcService rpcService = FaceVerifyRpcService.getRpcService();
				Exception error = null;
				ZimOcrMobileResponse result = null;
				try {
					long st = System.currentTimeMillis();
					result = rpcService.ocrIdentify(ocrRequest);
					long cost = System.currentTimeMillis() - st;
					RecordService.getInstance().recordEvent(2, "OcrDeviceResOK", "status", "success", "cost",
							String.valueOf(cost));
					try {
						if (LogUtils.needLog()) {
							// The result log is keyed by the response's own zimId, not the
							// request's.
							LogUtils.save(result.zimId, "OcrDevice", result.toString());
						}
					} catch (Throwable e) {
						// logging failures are ignored
					}
					Map<String, Object> ret = new HashMap<>();
					ret.put("data", JSONObject.toJSONString(result));
					if (result != null) {
						ToygerConfig.getInstance().addCodeMessage(result.retCodeSub, result.retMessageSub);
					}
					if (callback != null) {
						callback.onSuccess(ret);
					}
					return;
				} catch (Exception e) {
					error = e;
				}
				// Unlike zimValidate, no source code is taken from IRpcException, e.g. any error
				// that is not over-rate is reported as "-1".
				String errorCode = String.valueOf(NET_EXCEPTION_CODE);
				if (RpcException.hasOverRateException(error)) {
					errorCode = "Z1028";
				}
				if (callback != null) {
					callback.onError(errorCode, RecordService.getStackTraceString(error), null);
				}
			}
		});

		return true;
	}

	/**
	 * On a log-type worker thread it parses "data" as a JSON array of lines, may save each line
	 * locally, then concatenates them. It passes them with the current first log URL and an
	 * error-rotating callback to configLogTask. A parse failure reports onError with nulls and
	 * stops; non-String "data" leaves the list empty and sends an empty string.
	 */
	@Override
	public boolean zimUploadLog(Map<String, Object> postData, final APICallback<Map<String, Object>> callback) {
		if (postData == null) {
			if (callback != null) {
				callback.onError(null, null, null);
			}
			return true;
		}
		if (callback == null) {
			return true;
		}
		// Filled on the worker thread; the caller's thread only creates it.
		final List<String> logLines = new ArrayList<String>();
		Object dataObj = postData.get("data");
		ThreadControl.runOnMultiThread(new DTFVerifyRunnable(DTFVerifyRunnable.TYPE_LOG) {
			@Override
			public void run() {
				try {
					if (dataObj instanceof String) {
						try {
							JSONArray array = JSONObject.parseArray((String) dataObj);
							int n = array.size();
							for (int i = 0; i < n; i++) {
								String line = array.getString(i);
								logLines.add(line);
							}
						} catch (Throwable e) {
							RecordService.getInstance().recordEvent(4,"zimUploadLog","status","error","errMsg",
									RecordService.getStackTraceString(e));
							if (callback != null) {
								callback.onError(null, null, null);
							}
							return;
						}
					}
					// Local saving sits inside the outer try, so any failure here is ignored and
					// the upload below still runs.
					if (LogUtils.needLog()) {
						try {
							for (String line : logLines) {
								String logZimId = ToygerConfig.getInstance().getZimId();
								// Each line is split on commas and its 16th field (index 15)
								// becomes the save category. A line with fewer than 16 fields
								// throws, which is recorded, and the remaining lines are not
								// saved.
								LogUtils.save(logZimId, line.split(",")[15], line);
							}
						} catch (Throwable e) {
							RecordService.getInstance().recordException(e);
						}
					}

				} catch (Throwable e) {
					// local log saving must not block the upload
				}
				// Created with the context held by ToygerConfig and kept final so the retry
				// callback can reuse the same instance.
				final d configLogTask = new d(ToygerConfig.getInstance()
						.getContext());
				// Joined with no separator, e.g. ["a","b"] becomes "ab".
				final String logs = StringUtil.join(logLines, "");
				// Always starts from logUploadUrls.get(0); an empty list, as before initNetwork,
				// makes get(0) throw on the worker thread.
				configLogTask.a("FintechFaceVerify", logUploadUrls.get(0), logs, new APICallback() {
					@Override
					public void onError(String errorCode, String errorMessage, String obj) {
						// Locks the list so concurrent error callbacks cannot interleave a removal
						// with the get(0) of a retry.
						synchronized (logUploadUrls) {
						// drop the failed upload url and retry with the next one
						if (logUploadUrls.size() > 1) {
							// The failing URL arrives in obj. remove drops only its first copy
							// (none when another upload removed it already), so a URL listed
							// twice in initNetwork stays in rotation after one failure. The
							// duplicate also counts toward size().
							logUploadUrls.remove(obj);
							RecordService.getInstance().recordEvent(3, "invalidLogUrl", "url",
									obj);
							// The retry passes this same callback, so the chain repeats until a
							// send succeeds or only one URL is left. For example, if 5 URLs are
							// listed and the first fails, 4 remain and index 0 is tried next.
							configLogTask.a("FintechFaceVerify", logUploadUrls.get(0), logs, this);
						} else if (logUploadUrls.contains(obj)) {
							callback.onError(errorCode, errorMessage, obj);
						} else {
							configLogTask.a("FintechFaceVerify", logUploadUrls.get(0), logs, this);
						}
						}
					}

					@Override
					public void onSuccess(Object obj) {
						// The success payload is cast unchecked to Map<String, Object> and
						// forwarded as is.
						Map<String, Object> result = (Map<String, Object>) obj;
						callback.onSuccess(result);
					}
				});
			}
		});
		return true;
	}

	/**
	 * Parses "data" into a ZimValidateJsonGwRequest, saves the raw postData locally, and runs
	 * faceVerifyValidate on a worker thread. On success it posts the serialized response; on
	 * failure it reports the code described below as a string.
	 */
	@Override
	public boolean zimValidate(Map<String, Object> postData, final APICallback<Map<String, Object>> callback) {
		if (postData == null) {
			if (callback != null) {
				callback.onError(null, null, null);
			}
			return true;
		}
		if (callback == null) {
			return true;
		}
		Object dataObj = postData.get("data");
		ZimValidateJsonGwRequest request = null;
		if (dataObj instanceof String) {
			try {
				String data = (String) dataObj;
				request = JSONObject.parseObject(data, ZimValidateJsonGwRequest.class);
			} catch (Throwable e) {
				RecordService.getInstance().recordEvent(4,"zimValidate","status","error","errMsg",
					RecordService.getStackTraceString(e));
				if (callback != null) {
					callback.onError(null, null, null);
				}
				return true;
			}
		}
		// As in zimNfcVerify, any Throwable while logging, including one from a null request, is
		// swallowed before the RPC starts.
		try {
			if (LogUtils.needLog()) {
				LogUtils.save(request.zimId, "VerifyDevice", postData.toString());
			}
		} catch (Throwable e) {
			// logging failures are ignored
		}
		final ZimValidateJsonGwRequest validateRequest = request;
		ThreadControl.runOnMultiThread(new Runnable() {
			@Override
			public void run() {
				Exception error = null;
				ZimValidateGwResponse result = null;
				try {
					FaceVerifyRpcService rpcService = FaceVerifyRpcService.getRpcService();
					long st = System.currentTimeMillis();
					result = rpcService.faceVerifyValidate(validateRequest);
					long cost = System.currentTimeMillis() - st;
					RecordService.getInstance().recordEvent(2, "VerifyDeviceResOK", "status", "success",
							"cost", String.valueOf(cost));
					try {
						if (LogUtils.needLog()) {
							LogUtils.save(validateRequest.zimId, "VerifyDevice", result.toString());
						}
					} catch (Throwable e) {
						// logging failures are ignored
					}
					Map<String, Object> ret = new HashMap<>();
					ret.put("data", JSONObject.toJSONString(result));
					// A null response still reaches onSuccess, serialized by fastjson; only
					// addCodeMessage is skipped.
					if (result != null) {
						ToygerConfig.getInstance().addCodeMessage(result.retCodeSub, result.retMessageSub);
					}
					if (callback != null) {
						callback.onSuccess(ret);
					}
					return;
				} catch (Exception e) {
					error = e;
				}
				// NET_EXCEPTION_CODE is used unless the exception is an IRpcException with its own source code.
				int errorCode = NET_EXCEPTION_CODE;
				if (error instanceof IRpcException) {
					errorCode = ((IRpcException)error).getSourceCode();
				}
				if (callback != null) {
					callback.onError(String.valueOf(errorCode),	RecordService.getStackTraceString(error), null);
				}
			}
		});

		return true;
	}
}
