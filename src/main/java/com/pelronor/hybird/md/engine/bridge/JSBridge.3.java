package com.pelronor.hybird.md.engine.bridge;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import com.pelronor.WdgPreferenceManager;
import com.pelronor.WdgVersionStore;
import com.pelronor.hybird.md.engine.db.SqliteDBControl;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.entity.ExecuteSqlReq;
import com.pelronor.hybird.md.engine.entity.ExecuteSqlRes;
import com.pelronor.hybird.md.engine.entity.GetPrefsReq;
import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.util.LocationConverterUtil;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.util.MDJsonUtil;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.util.PermissionUtils;
import com.pelronor.LocationCallback;
import com.pelronor.LocationHelper;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class JSBridge extends MDModule implements INativieMethod {
    public static final String RESTART_ACTION = "com.pelronor.micro.restart";

    private static MDModule currentModule;
    private String callbackName;
    private static final int REQUEST_CODE2 = 103;
    private LocationHelper helper;
    private SqliteDBControl dbControl;

    /**
     * 收到广播后打开应用的监听器
     */
    class RestartReceiver extends BroadcastReceiver {
        private String appId;
        private String appParams;
        private boolean restart = false;

        public RestartReceiver(boolean b, String appId, String appParams) {
            restart = b;
            this.appId = appId;
            this.appParams = appParams;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (restart) {
                //启动应用
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.
                        getInstance(mContext.getApplicationContext());
                if (((MDMainActivity) mContext).broadcastReceiverMap.containsKey("com.pelronor.micro.startnew")) {
                    localBroadcastManager.unregisterReceiver(((MDMainActivity) mContext).broadcastReceiverMap
                            .get("com.pelronor.micro.startnew").getReceiver());
                    ((MDMainActivity) mContext).broadcastReceiverMap.remove("com.pelronor.micro.startnew");
                }
                openMApp(appId, appParams);
            }
        }
    }

    class ActionKind {
        public static final int TYPE_1 = 1;
        public static final int TYPE_2 = 2;
        public static final int TYPE_3 = 3;
        public static final int TYPE_4 = 4;
        public static final int TYPE_5 = 5;
        public static final int TYPE_6 = 6;

        String name;
        int code;

        public ActionKind(String name, int code) {
            this.name = name;
            this.code = code;
        }
    }

    public String setPrefs(String str, final String callbackId) {
        if (MDTextUtil.isEmpty(str)) {
            return null;
        }

        try {
            JSONObject jsonObject = new JSONObject(str);
            int keyType = jsonObject.optInt("keyType");
            String key = jsonObject.optString("key");
            String value;
            JSONObject json = jsonObject.optJSONObject("value");
            if (json != null) {
                value = json.toString();
            } else {
                value = jsonObject.optString("value");
                if (MDTextUtil.isEmpty(value)) {
                    WdgVersionStore.getInstance(mContext).removeString(mContext, key);
                    return "";
                }
            }
            WdgVersionStore.getInstance(mContext).putString(mContext, key, value);
            return value;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getPrefs(String str, final String callbackId) {
        try {
            GetPrefsReq prefsReq = MDJsonUtil.fromJson(str, GetPrefsReq.class);

            return WdgVersionStore.getInstance(mContext).getString(mContext, prefsReq.getKey());
        } catch (Exception e) {
            MDModlueUtil.log("获取存储数据异常----" + e.getLocalizedMessage());
            return null;
        }
    }

    public void removePrefs(String json, final String callbackId) {
        if (MDTextUtil.isEmpty(json)) {
            WdgVersionStore.getInstance(mContext).removeAll(mContext);
        } else {
            Map<String, String> message = MDJsonUtil.jsonToMap(json);
            if (message.size() == 0) {
                WdgVersionStore.getInstance(mContext).removeAll(mContext);
            } else {
                String key = message.get("key");
                WdgVersionStore.getInstance(mContext).removeString(mContext, key);
            }
        }
    }

    /**
     * 设置一个 kv 数据.
     */
    public String setmPrefs(String str, final String callbackId) {
        if (MDTextUtil.isEmpty(str)) {
            return "";
        }

        try {
            JSONObject jsonObject = new JSONObject(str);
            int keyType = jsonObject.optInt("keyType");
            String key = jsonObject.optString("key");
            String value;
            JSONObject json = jsonObject.optJSONObject("value");
            if (json != null) {
                value = json.toString();
            } else {
                value = jsonObject.optString("value");
            }
            WdgPreferenceManager.getInstance(mContext).putString(mContext, key, value, true);
            return value;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 获取一个 kv 数据。
     */
    public String getmPrefs(String str, final String callbackId) {
        GetPrefsReq prefsReq = MDJsonUtil.fromJson(str, GetPrefsReq.class);

        String stringValue = WdgPreferenceManager.getInstance(mContext).getString(mContext, prefsReq.getKey(), true);
        return stringValue;
    }

    /**
     * 删除本地存储的一个或所有 KV 数据，传空时删除所有数据。
     */
    public void removemPrefs(String json, final String callbackId) {
        if (MDTextUtil.isEmpty(json)) {
            WdgPreferenceManager.getInstance(mContext).removeAll(mContext, true);
        } else {
            Map<String, String> message = MDJsonUtil.jsonToMap(json);
            if (message.size() == 0) {
                WdgPreferenceManager.getInstance(mContext).removeAll(mContext, true);
            } else {
                String key = message.get("key");
                WdgPreferenceManager.getInstance(mContext).removeString(mContext, key, true);
            }
        }
    }

    public void openDatabaseAsyn(final String json, final String callbackId) {
        if (TextUtils.isEmpty(callbackId)) {
            MDModlueUtil.log("当前 api 不支持同步数据返回");
            return;
        }

        requestStoragePermission(new IPermission() {
            @Override
            public void onPermissionGranted() {
                boolean status = false;
                try {
                    status = dbControl.openDatabase(mContext, json);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (SqliteDBControl.DataBaseOpenFailException e) {
                    e.printStackTrace();
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("code", -1);
                        jsonObject.put("msg", "缺少数据库访问权限，请检查存储权限或尝试更换数据库位置");
                        excuteCallback(callbackId, jsonObject.toString(), null);
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                    return;
                }
                Map<String, Boolean> resMap = new HashMap<>();
                resMap.put("status", status);
                String res = MDGsonUtil.getInstance().toJson(resMap);
                CallbackInfo callbackInfo = new CallbackInfo();
                callbackInfo.callbackId = callbackId;
                callbackInfo.data = res;
                mdWebview.excuteCallback(callbackInfo);
            }
        });
    }

    public String openDatabase(String json, final String callbackId) {
        boolean status = false;
        try {
            status = dbControl.openDatabase(mContext, json);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (SqliteDBControl.DataBaseOpenFailException e) {
            e.printStackTrace();
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("code", -10);
                jsonObject.put("msg", "缺少数据库访问权限，请检查存储权限或尝试更换数据库位置");
                excuteCallback(callbackId, jsonObject.toString(), null);
            } catch (JSONException je) {
                je.printStackTrace();
            }
            return "-10";
        }
        Map<String, Boolean> resMap = new HashMap<>();
        resMap.put("status", status);
        String res = MDGsonUtil.getInstance().toJson(resMap);

        if (TextUtils.isEmpty(callbackId)) {
            return res;
        }
        //异步方法
        CallbackInfo callbackInfo = new CallbackInfo();
        callbackInfo.callbackId = callbackId;
        callbackInfo.data = res;
        mdWebview.excuteCallback(callbackInfo);
        return null;
    }

    public void closeDatabaseAsyn(final String json, final String callbackId) {
        if (TextUtils.isEmpty(callbackId)) {
            MDModlueUtil.log("当前 api 不支持同步数据返回");
            return;
        }

        requestStoragePermission(new IPermission() {
            @Override
            public void onPermissionGranted() {
                HashMap<String, String> pkt = MDGsonUtil.jsonToMap(json);
                String name = pkt.get("name");
                String path = pkt.get("path");
                boolean status = dbControl.closeDatabase(name, path, mContext.getApplicationContext());
                Map<String, Object> resMap = new HashMap<>();
                resMap.put("status", status);
                String res = MDGsonUtil.getInstance().toJson(resMap);
                excuteCallback(callbackId, res, null);
            }
        });
    }

    public String closeDatabase(String json, final String callbackId) {
        HashMap<String, String> pkt = MDGsonUtil.jsonToMap(json);
        String name = pkt.get("name");
        String path = pkt.get("path");
        boolean status = dbControl.closeDatabase(name, path, mContext.getApplicationContext());
        Map<String, Object> resMap = new HashMap<>();
        resMap.put("status", status);
        String res = MDGsonUtil.getInstance().toJson(resMap);
        if (TextUtils.isEmpty(callbackId)) {
            return res;
        }
        //异步方法
        excuteCallback(callbackId, res, null);
        return null;
    }

    public String transaction(String json, final String callbackId) {
        HashMap<String, String> pkt = MDGsonUtil.jsonToMap(json);
        String name = pkt.get("name");
        String path = pkt.get("path");
        String operation = pkt.get("operation");
        boolean status = dbControl.transaction(name, path, operation, mContext.getApplicationContext());
        Map<String, Object> resMap = new HashMap<>();
        resMap.put("status", status);
        String res = MDGsonUtil.getInstance().toJson(resMap);
        if (TextUtils.isEmpty(callbackId)) {
            return res;
        }
        //异步方法
        excuteCallback(callbackId, res, null);
        return null;

    }

    public String executeSql(String json, final String callbackId) {
        ExecuteSqlReq pkg = MDJsonUtil.fromJson(json, ExecuteSqlReq.class);
        ExecuteSqlRes sqlRes = new ExecuteSqlRes();
        try {
            boolean status = dbControl.executeSql(pkg.getName(),
                    pkg.getPath(), pkg.getSql(), mContext.getApplicationContext());
            sqlRes.setStatus(status);
        } catch (Exception e) {
            sqlRes.setStatus(false);
            sqlRes.setMsg(e.getMessage());
            e.printStackTrace();
        }

        String res = sqlRes.toString();
        if (TextUtils.isEmpty(callbackId)) {
            return res;
        }
        //异步方法
        excuteCallback(callbackId, res, null);
        return null;
    }

    public String selectSql(String json, final String callbackId) {
        ExecuteSqlReq pkg = MDJsonUtil.fromJson(json, ExecuteSqlReq.class);
        ExecuteSqlRes sqlRes = new ExecuteSqlRes();
        try {
            List<Map<String, Object>> data = dbControl.selectSql(pkg.getName(),
                    pkg.getPath(), pkg.getSql(), mContext.getApplicationContext());
            sqlRes.setStatus(true);
            sqlRes.setData(MDJsonUtil.toJson(data));
        } catch (Exception e) {
            sqlRes.setStatus(false);
            sqlRes.setMsg(e.getMessage());
            e.printStackTrace();
        }

        if (TextUtils.isEmpty(callbackId)) {
            return sqlRes.toString();
        }
        //异步方法
        excuteCallback(callbackId, sqlRes.toString(), null);
        return null;
    }

    /**
     * 开启位置监听。
     */
    @SuppressLint("MissingPermission")
    public void startLocation(final String json, final String callbackId) {
        callbackName = callbackId;
        setPermiss(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.
                permission.ACCESS_FINE_LOCATION}, new PermissionUtils.OnPermissionListener() {
            @Override
            public void onPermissionGranted() {
                if (helper == null) {
                    helper = new LocationHelper(new LocationCallback() {
                        @Override
                        public void onLocation(Location location) {
                            if (location != null) {
                                double locLatitude = location.getLatitude();
                                double locLongitude = location.getLongitude();
                                JSONObject jo = new JSONObject();
                                try {
                                    jo.put("latitude", locLatitude);
                                    jo.put("longitude", locLongitude);
                                    jo.put("timestamp", System.currentTimeMillis());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                excuteCallback(callbackName, jo.toString(), null);
                            }
                        }
                    });
                }
                if (!MDTextUtil.isEmpty(json)) {
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        boolean autoStop = jsonObject.optBoolean("autoStop");
                        if (!autoStop) {
                            helper.setAutoStop(false);
                        }
                        double filter = jsonObject.optDouble("filter");
                        if (filter > 1) {
                            helper.setFilter(Float.valueOf(jsonObject.optString("filter")));
                        }
                        String accuracy = jsonObject.optString("accuracy");
                        if (!MDTextUtil.isEmpty(accuracy)) {
                            switch (accuracy) {
                                case "10m":
                                case "100m":
                                    helper.setAccuracy(1);
                                    break;
                                case "1km":
                                case "3km":
                                    helper.setAccuracy(2);
                                    break;
                                default:
                                    break;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                helper.start(mContext.getApplicationContext(),
                        currentModule, callbackName);


            }

            @Override
            public void onPermissionDenied(String[] deniedPermissions) {
            }
        });

    }

    LocationManager locationManager;
    Criteria criteria;

    /**
     * 停止位置监听。
     */
    public void stopLocation(String json, String callbackId) {
        if (null != helper) {
            helper.stop();
        }
        if (null != locationManager && null != locationListener) {
            locationManager.removeUpdates(locationListener);
        }
    }

    LocationListener locationListener;

    /**
     * 获取当前位置。
     */
    public void getLocation(String json, String callbackId) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            // 定位次数
            int continueTimes = jsonObject.optInt("continueTimes", 1);
            // 定位后是否自动停止定位
            boolean autoStop = jsonObject.optBoolean("autoStop");
            // 定位数据的坐标系类型，不传默认 WGS84
            String locType = jsonObject.optString("locType", "WGS84");
            // 是否需要加密定位数据
            boolean encryptLoc = jsonObject.optBoolean("isEncryptLoc");
            callbackName = callbackId;
            setPermiss(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION},
                    new PermissionUtils.OnPermissionListener() {
                        @Override
                        @SuppressLint("MissingPermission")
                        public void onPermissionGranted() {
                            JSONArray jsonArray = new JSONArray();
                            Set<String> providerSet = new HashSet<>();
                            if(locationManager == null){
                                locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
                                locationListener = new LocationListener() {
                                    @Override
                                    public void onLocationChanged(@NonNull Location location) {
                                        MDModlueUtil.log("位置更新：-------"+location.getProvider()+" : "+ location.getLongitude()+" : "+location.getLatitude());
                                        handleLocation(callbackId, location, encryptLoc, locType, continueTimes, jsonArray, providerSet);
                                        if(autoStop){
                                            if(locationManager != null){
                                                locationManager.removeUpdates(this);
                                            }
                                        }
                                    }
                                };
                            }

                            // 检查GPS或网络定位是否开启
                            boolean isGPSEnabled = locationManager.isProviderEnabled("gps"); // GPS
                            boolean isNetworkEnabled = locationManager.isProviderEnabled("network"); // 基站
                            if (!isGPSEnabled && !isNetworkEnabled) {
                                // 提示用户开启定位服务
                                showLocationSettingsDialog();
                                return;
                            }


                            // 移除模拟位置提供者
                            try {
                                locationManager.removeTestProvider("gps");
                                locationManager.removeTestProvider("network");
                            } catch (Exception e) {
                                MDModlueUtil.log("模拟位置异常-----"+e.getLocalizedMessage());
                            }

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                locationManager.getCurrentLocation(
                                        "gps",
                                        null,
                                        mContext.getMainExecutor(),
                                        new Consumer<Location>() {
                                            @Override
                                            public void accept(Location location) {
                                                if (location != null) {
                                                    handleLocation(callbackId, location, encryptLoc, locType, continueTimes, jsonArray, providerSet);
                                                }
                                            }
                                        }
                                );

                                locationManager.getCurrentLocation(
                                        "network",
                                        null,
                                        mContext.getMainExecutor(),
                                        new Consumer<Location>() {
                                            @Override
                                            public void accept(Location location) {
                                                if (location != null) {
                                                    handleLocation(callbackId, location, encryptLoc, locType, continueTimes, jsonArray, providerSet);
                                                }
                                            }
                                        }
                                );

                                locationManager.getCurrentLocation(
                                        "passive",
                                        null,
                                        mContext.getMainExecutor(),
                                        new Consumer<Location>() {
                                            @Override
                                            public void accept(Location location) {
                                                if (location != null) {
                                                    handleLocation(callbackId, location, encryptLoc, locType, continueTimes, jsonArray, providerSet);
                                                }

                                            }
                                        }
                                );
                            } else {
                                //先获取一次，再用监听器获取
                                String provider = "";
                                locationManager.sendExtraCommand("gps","delete_aiding_data",null);
                                Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                                if (location != null) {
                                    provider = "gps";
                                    handleLocation(
                                            callbackId,
                                            location,
                                            encryptLoc,
                                            locType,
                                            continueTimes,
                                            jsonArray,
                                            providerSet
                                    );
                                } else {
                                    locationManager.sendExtraCommand("network","delete_aiding_data",null);
                                    location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                                    if (location != null) {
                                        provider = "network";
                                        handleLocation(
                                                callbackId,
                                                location,
                                                encryptLoc,
                                                locType,
                                                continueTimes,
                                                jsonArray,
                                                providerSet
                                        );
                                    } else {
                                        locationManager.sendExtraCommand("passive","delete_aiding_data",null);
                                        location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                                        if (location != null) {
                                            handleLocation(
                                                    callbackId,
                                                    location,
                                                    encryptLoc,
                                                    locType,
                                                    continueTimes,
                                                    jsonArray,
                                                    providerSet
                                            );
                                        }
                                        provider = "passive";
                                    }

                                }

                                int minDistance = 5;
                                // 请求位置更新
                                locationManager.requestLocationUpdates(
                                        provider, 500, minDistance,
                                        locationListener
                                );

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


    public void bd09ToWgs84(String json, String callbackId) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            LocationConverterUtil.LatLng wgs84LatLng = LocationConverterUtil.bd09ToWgs84(new LocationConverterUtil.LatLng(jsonObject.optDouble("lat"), jsonObject.optDouble("lon")));
            double lon = wgs84LatLng.getLongitude();
            double lat = wgs84LatLng.getLatitude();
            JSONObject resJson = new JSONObject();
            try {
                resJson.put("code", 0);
                resJson.put("WGS84lat", lat);
                resJson.put("WGS84lon", lon);
                resJson.put("status", true);
                excuteCallback(callbackId, resJson.toString(), null);
            } catch (JSONException je) {
                je.printStackTrace();
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }



}
