package com.pelronor.hybird.md.engine.bridge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import com.github.gzuliyujiang.oaid.DeviceID;
import com.pelronor.HttpManager;
import com.pelronor.HttpCallback;
import com.pelronor.RequestParams;
import com.pelronor.DeviceInfo;
import com.pelronor.hybird.md.engine.entity.AddressComponent;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.entity.SmsParam;
import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.util.LocationConverterUtil;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.util.MDJsonUtil;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.util.PermissionUtils;
import com.pelronor.hybird.module.mdyhModule.JNIUtils;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
* <p> Title: JSBridge.java</p>
* <p> Description：JS跟android原生交互公共类</p>
*/
@SuppressLint("NewApi")
public class JSBridge extends MDModule implements INativieMethod{

	public static final String ACTION_RESTART = "com.pelronor.micro.restart";
	public static final String ACTION_START_NEW = "com.pelronor.micro.startnew";

	private static final int REQUEST_CODE2 = 103;
	private static MDModule currentModule = null;

	LocationManager locationManager;

	LocationListener locationListener;
	Criteria criteria;

	public void call(String data, String callbackId) {
		if (MDTextUtil.isEmpty(data)) {
			MDModlueUtil.log("参数不能为空！");
			return;
		}
		Map map = MDGsonUtil.jsonToMap(data);
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + (String) map.get("number")));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}

	public void sms(final String data, final String callbackId) {
		final SmsParam smsParam = MDTextUtil.isEmpty(data) ? null : MDGsonUtil.getInstance().fromJson(
				data,SmsParam. class);
		if (smsParam.silent) {
			PermissionUtils.requestPermissions(mContext, 1, new String[]{"android.permission.SEND_SMS"}, new SendSmsPermission(mdWebview, callbackId, smsParam), null);
		}else {
			Uri uri = Uri.parse("smsto:" + smsParam.numbers.get(0));
			Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
			intent.putExtra("sms_body", smsParam.text);
			mContext.startActivity(intent);
		}
	}

	public String devices(String data, String callbackId) {
		final JSONObject result = new JSONObject();
		if(mContext instanceof Activity){
			setPermiss(new String[]{"android.permission.READ_PHONE_STATE"}, new PermissionUtils.OnPermissionListener() {
				@Override
				public void onPermissionGranted() {
					final TelephonyManager tm = (TelephonyManager) mContext
							.getSystemService(Context.TELEPHONY_SERVICE);
					try {
						String deviceId = null;

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
							deviceId = tm.getImei();
							result.put("imei", deviceId);
						}

						DeviceInfo.init(mContext);
						String serial = Build.SERIAL;

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
							String meid = tm.getMeid();
							result.put("meid", meid);
						}
						String androidid = Settings.System.getString(
								mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
						result.put("imsi", DeviceInfo.getImsi());
						result.put("mac", getMacAddress2(mContext));
						result.put("serial", serial);
						result.put("androidId", androidid);
					} catch (Exception e) {
						try {
							result.put("error","手机权限未授权！");
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}
				}

				@Override
				public void onPermissionDenied(String[] deniedPermissions) {
				}
			});

		}

		return result.toString();
	}

	@SuppressLint("MissingPermission")
	public String deviceId(String data, String callbackId) {
		String deviceId = null;
		final TelephonyManager tm = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		if(mContext instanceof Activity){
			setPermiss(new String[]{"android.permission.READ_PHONE_STATE"}, new PermissionUtils.OnPermissionListener() {
				@Override
				@SuppressLint("MissingPermission")
				public void onPermissionGranted() {
					String deviceId = tm.getDeviceId();
				}

				@Override
				public void onPermissionDenied(String[] deniedPermissions) {
				}
			});

		}
		deviceId = tm.getDeviceId();
		if (MDTextUtil.isEmpty(deviceId)) {
			deviceId = getDeviceId(data, callbackId);
		}
		return deviceId;
	}

	public String deviceName(String data, String callbackId) {
		String deviceName = Settings.Secure.getString(mContext.getContentResolver(),
				"bluetooth_name");
		return deviceName;
	}

	public String isDeveloperModel(String data, String callbackId) {
		boolean isDeveloperModel = Settings.Secure.getInt(mContext.getContentResolver(),
				Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED, 0) > 0;
		return isDeveloperModel ? "true" : "false";
	}

	public String isAdbEnable(String data, String callbackId) {
		boolean isAdbEnable = Settings.Secure.getInt(mContext.getContentResolver(),
				Settings.Secure.ADB_ENABLED, 0) > 0;
		return isAdbEnable ? "true" : "false";
	}

	AtomicReference<String> deviceIdCache = new AtomicReference<String>() ;

	class RestartReceiver extends BroadcastReceiver {

		private boolean restart = false;
		private String appId = null;
		private String appParams = null;
		public RestartReceiver(boolean restart, String appId, String appParams){
			this.restart = restart;
			this.appId = appId;
			this.appParams = appParams;
		}
		@Override public void onReceive(Context context, Intent intent){
			if (restart) {
				LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext.getApplicationContext());
				if (((MDMainActivity)mContext).broadcastReceiverMap.containsKey(ACTION_START_NEW)){
					localBroadcastManager.unregisterReceiver(((MDMainActivity)mContext).broadcastReceiverMap.get(ACTION_START_NEW).getReceiver());
					((MDMainActivity)mContext).broadcastReceiverMap.remove(ACTION_START_NEW);
				}
				openMApp(appId,appParams);
			}
		}
	}

	class ActionKind{
		public static final int TYPE_1 = 1;
		public static final int TYPE_2 = 2;
		public static final int TYPE_3 = 3;
		public static final int TYPE_4 = 4;
		public static final int TYPE_5 = 5;
		public static final int TYPE_6 = 6;

		String name;
		int code;
		public ActionKind(String name, int code){
			this.name = name;
			this.code = code;
		}
	}
}
