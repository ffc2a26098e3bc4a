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

	public void getLastKnownLocation(final String data, final String callbackId) {

		try {
			JSONObject object = new JSONObject(data);
			String locType = object.optString("locType","WGS84");

			final boolean isEncrypted = object.optBoolean("isEncryptLoc");
			cachedData = callbackId;
			setPermiss(new String[]{"android.permission.ACCESS_COARSE_LOCATION","android.permission.ACCESS_FINE_LOCATION"}, new PermissionUtils.OnPermissionListener() {
				@SuppressLint("MissingPermission")
				@Override
				public void onPermissionGranted() {

					final JSONArray array = new JSONArray();
					final Set<String> set = new HashSet<>();

					if (locationManager == null)
						locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

					if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager
							.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
						showLocationSettingsDialog();
					}else{
						//使用地理位置管理器定位
						try{
							locationManager.removeTestProvider(LocationManager.GPS_PROVIDER);
							locationManager.removeTestProvider(LocationManager.NETWORK_PROVIDER);
						}catch (Exception e){
							MDModlueUtil.log("模拟位置异常-----"+e.getLocalizedMessage());
						}

						locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "delete_aiding_data", null);
						Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

						if (location != null) {
							handleLocation(callbackId, location, isEncrypted, locType, 1,array,set);
						}else{
							locationManager.sendExtraCommand(LocationManager.NETWORK_PROVIDER, "delete_aiding_data", null);
							location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

							if (location != null) {
								handleLocation(callbackId, location, isEncrypted, locType,1,array,set);
							}else{
								locationManager.sendExtraCommand(LocationManager.PASSIVE_PROVIDER, "delete_aiding_data", null);
								location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
								if (location != null) {
									handleLocation(callbackId, location, isEncrypted, locType, 1,array,set);
								}
							}
						}
					}
				}

				@Override
				public void onPermissionDenied(String[] deniedPermissions) {
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	LocationListener locationListener;
	Criteria criteria;
	@Override
	public void clean() {
		super.clean();
		if (locationManager != null && locationListener != null)
			locationManager.removeUpdates(locationListener);
	}

	private void handleLocation(String callbackId, Location location, boolean isEncrypted, String fmt,int listLen,JSONArray jsonArray,Set<String> hashSet){

		if (location == null) {
			JSONObject resultJson = new JSONObject();
			try {
				resultJson.put("code", -1);
				resultJson.put("status", false);
				excuteCallback(callbackId, resultJson.toString(),null);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return;
		}else {

			double[] wgs84LonLat = new double[2];
			JSONObject gongcLonLat = pickCachedLocation();
			if (gongcLonLat != null){
				LocationConverterUtil.LatLng WGSPoint = LocationConverterUtil.bd09ToWgs84(new LocationConverterUtil.LatLng(gongcLonLat.optDouble("lat"),gongcLonLat.optDouble("lon")));
				wgs84LonLat[0] = WGSPoint.getLongitude();
				wgs84LonLat[1] = WGSPoint.getLatitude();
			}

			//回退到原值
			if (wgs84LonLat[0] == 0){
				wgs84LonLat[0] = location.getLongitude();
			}
			if (wgs84LonLat[1] == 0){
				wgs84LonLat[1] = location.getLatitude();
			}

			double lat = location.getLatitude(), lon = location.getLongitude();
			switch (fmt) {
				case "GCJ02":
					LocationConverterUtil.LatLng destpoint = LocationConverterUtil.wgs84ToGcj02(new LocationConverterUtil.LatLng(lat, lon));
					lat = destpoint.getLatitude();
					lon = destpoint.getLongitude();
					break;
				case "BD09":
					LocationConverterUtil.LatLng gcjPoint = LocationConverterUtil.wgs84ToBd09(new LocationConverterUtil.LatLng(lat, lon));
					lat = gcjPoint.getLatitude();
					lon = gcjPoint.getLongitude();
					break;
			}

			String cLonLat = String.valueOf(lon)+","+String.valueOf(lat);

			if (jsonArray != null && jsonArray.length()<listLen) {
				jsonArray.put(cLonLat);
				hashSet.add(cLonLat);
			}

			JSONObject resultJson = new JSONObject();
			try {
				MDModlueUtil.log("位置改变：-------"+location.getProvider()+" : "+location.getLongitude()+" : "+ location.getLatitude());
				resultJson.put("code", 0);
				resultJson.put("lat", lat);
				resultJson.put("lon", lon);
				resultJson.put("WGS84lat", wgs84LonLat[1]);
				resultJson.put("WGS84lon", wgs84LonLat[0]);
				resultJson.put("timestamp", location.getTime());
				resultJson.put("status", true);
				resultJson.put("probability", 0);
				if (isEncrypted) {
					addEncryptedLocation(jsonArray,hashSet,resultJson, lon, lat);
				}
				excuteCallback(callbackId, resultJson.toString(),null);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void showLocationSettingsDialog() {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mContext);
		builder.setTitle("开启位置服务");
		builder.setMessage("本应用需要开启位置服务，是否去设置界面开启位置服务？");
		builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
		        /* 跳转系统GPS设置界面 */
				Intent intent = new Intent();
				intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
			}
		});
		builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MDModlueUtil.log("定位服务未打开！");
			}
		});
		builder.show();
	}

	private String cachedData;
	private JSONObject pickCachedLocation(){
		String data = null;
		try {
			if (MDTextUtil.isEmpty(data))
				return null;

			JSONArray jsonArray = new JSONArray(data);

			int len = jsonArray.length() - 1;
			if (len > 0){
				Random random = new Random();
				int aDouble = random.nextInt(len);
				double lng_temp = jsonArray.getJSONObject(aDouble).getDouble("lon");
				aDouble = random.nextInt(len);
				double lat_temp = jsonArray.getJSONObject(aDouble).getDouble("lat");

				JSONObject object = new JSONObject();
				object.put("lon",lng_temp);
				object.put("lat",lat_temp);
				return object;
			}else {
				System.out.println("The JSON array is empty.");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}


	private void addEncryptedLocation(JSONArray jsonArray, Set<String> hashSet, JSONObject json, double longitude, double latitude){
		int code = 0;
		String reason = "";
		JSONObject jsonObject = new JSONObject();
		try {
			String dataDirPath = mContext.getFilesDir().getPath();
			String path2 = "/data/user/0/"+mContext.getPackageName()+"/files";

			String encryptStr = String.valueOf(longitude)+","+String.valueOf(latitude);

			if (jsonArray != null && jsonArray.length()>0) {
				jsonObject.put("lonArr",jsonArray);
			}

			if (!path2.equals(dataDirPath)){
				code = 2;
				reason = "应用地址异常:"+dataDirPath;
				json.put("probability", 1);
			}
			String encryptContentTemp = "lon=" + String.valueOf(longitude)+ "&lat=" + String.valueOf(latitude);

			encryptContentTemp = encryptContentTemp+"&code="+code;
			encryptContentTemp = encryptContentTemp+"&reason="+reason;
			String encryptLoc = JNIUtils.encryptString(encryptStr);
			String encryptContent = JNIUtils.encryptString(encryptContentTemp);
			json.put("encryptloc", encryptLoc.trim());
			json.put("encryptLocContent", encryptContent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void getAddress(final String data, final String callbackId) {

		setPermiss(new String[]{"android.permission.ACCESS_COARSE_LOCATION","android.permission.ACCESS_FINE_LOCATION"}, new PermissionUtils.OnPermissionListener() {
			@Override
			public void onPermissionGranted() {
				String url = "";
				RequestParams params = new RequestParams();
				try {
					JSONObject jsonObject = new JSONObject(data);
					url = "http://api.map.baidu.com/geocoder/v2/";
					params.put("location", jsonObject.optDouble("latitude") + "," + jsonObject.optDouble("longitude"));
					params.put("ak", "YOUR_BAIDU_MAP_AK");
					params.put("output", "json");
					params.put("pois", "1");
					url = "http://api.map.baidu.com/geocoder/v2/";
				} catch (JSONException e) {
					e.printStackTrace();
				}

				HttpCallback httCallback = new HttpCallback() {
					@Override
					public void onSuccess(Map<String, Object> responseHeaders, String string) {
						try {

							JSONObject responseJ = new JSONObject(string);
							Map resultMap = new HashMap<>();
							resultMap.put("address", responseJ.getJSONObject("result").getString("formatted_address"));
							AddressComponent addressComponent = new AddressComponent();
							JSONObject addressComponentJ = responseJ.getJSONObject("result").getJSONObject("addressComponent");
							addressComponent.country = (addressComponentJ.getString("country"));
							addressComponent.province = (addressComponentJ.getString("province"));
							addressComponent.city = (addressComponentJ.getString("city"));
							addressComponent.district = (addressComponentJ.getString("district"));
							addressComponent.street = (addressComponentJ.getString("street") + addressComponentJ.getString("street_number"));
							resultMap.put("component", addressComponent);
							CallbackInfo callbackInfo = new CallbackInfo();
							callbackInfo.callbackId = callbackId;
							callbackInfo.data = MDGsonUtil.getInstance().toJson(resultMap);
							mdWebview.excuteCallback(callbackInfo);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onProgress(long speed, long progress) {

					}

					@Override
					public void onFailure(int code, String msg) {
						Map resultMap = new HashMap<>();
						resultMap.put("msg", msg);
						CallbackInfo callbackInfo = new CallbackInfo();
						callbackInfo.callbackId = callbackId;
						callbackInfo.error = MDJsonUtil.toJson(resultMap);
						excuteCallback(callbackInfo);

					}
				};
				HttpManager.getInstance().sendRequest(false, url, params.getParams(),
						params.getHeaders(), params.getBody(), null, params.getFiles(), url, 6000, false, false, httCallback);
			}

			@Override
			public void onPermissionDenied(String[] deniedPermissions) {
			}
		});

	}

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
