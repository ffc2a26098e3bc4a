package com.pelronor.hybird.md.engine.bridge;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Base64;

import com.blankj.utilcode.util.ActivityUtils;
import com.github.gzuliyujiang.oaid.DeviceID;
import com.pelronor.AppRestarter;
import com.pelronor.Logger;
import com.pelronor.WdgVersionStore;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.entity.EmailBodyParam;
import com.pelronor.hybird.md.engine.entity.MDMedia;
import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.ui.mob.MobActivity;
import com.pelronor.hybird.md.engine.util.MDFileUtil;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.util.MDImageUtil;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDSharedPreference;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.util.MDWebPathUtil;
import com.pelronor.hybird.md.engine.util.PermissionUtils;
import com.pelronor.mdmodule.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * js与native的桥接
 */
@SuppressLint("NewApi")
public class JSBridge extends MDModule implements INativieMethod {


    private static MDModule currentModule = null;
    public static final String RESTART_ACTION = "com.pelronor.micro.restart";
    public static final int REQUEST_CODE = 301;
    private String callbackId;
    private MDMedia media;
    LocationManager locationManager;
    Criteria criteria;
    public String callbackName;


    class ActionKind {
        String name;
        int code;

        /**
         * 使用android_id
         */
        public static final int TYPE_2 = 2;
        /**
         * android自带的硬件序列号
         */
        public static final int TYPE_3 = 3;
        /**
         * 获取Widevine的device unique id.
         */
        public static final int TYPE_4 = 4;
        /**
         * 使用DeviceID的唯一标识
         */
        public static final int TYPE_5 = 5;

        /**
         * 使用OAID
         */
        public static final int TYPE_1 = 1;

        /**
         * 使用UUID
         */
        public static final int TYPE_6 = 6;

        public ActionKind(String name, int code) {
            this.name = name;
            this.code = code;
        }
    }

    public String getSchemeURLRealPath(String params, String callBackName) {
        Map pp = MDGsonUtil.jsonToMap(params);
        String url = (String) pp.get("url");
        return MDModlueUtil.getRealFilePath(url, mContext);
    }

    class RestartReceiver extends BroadcastReceiver {
        private boolean restart = false;
        private String appId;
        private String appParams;

        public RestartReceiver(boolean restart, String appId, String appParams) {
            this.restart = restart;
            this.appId = appId;
            this.appParams = appParams;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (restart) {
                String action = "com.pelronor.micro.startnew";
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext.getApplicationContext());
                if (((MDMainActivity) mContext).broadcastReceiverMap.containsKey(action)) {
                    localBroadcastManager.unregisterReceiver(((MDMainActivity) mContext).broadcastReceiverMap.get(action).getReceiver());
                    ((MDMainActivity) mContext).broadcastReceiverMap.remove(action);
                }


                openMApp(appId, appParams);
            }


        }
    }

    public void launchActivityForResult(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }


    public void getSystemFilePath(final String params, final String callBackName) {
        requestStoragePermission(new IPermission() {
            @Override
            public void onPermissionGranted() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Map pp = MDGsonUtil.jsonToMap(params);
                        String fileName = (String) pp.get("fileName");
                        InputStream inputStream = null;
                        FileOutputStream stream = null;
                        String filePath;

                        try {
                            inputStream = MDModlueUtil.getPathStream((String) pp.get("filePath"), mContext);
                            filePath = Environment.getExternalStorageDirectory().getAbsolutePath();
                            if (filePath != null) {
                                filePath = filePath + File.separator + mContext.getPackageName() + File.separator + "file/";
                                File dir = new File(filePath);
                                if (dir.exists()) {
                                    dir.delete();
                                } else {
                                    dir.mkdirs();
                                }

                                File one = new File(dir, fileName);
                                if (!one.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                                    throw new IOException("Invalid file name: " + fileName);
                                }
                                if (one.exists()) {
                                    one.delete();
                                } else {
                                    one.createNewFile();
                                }
                                stream = new FileOutputStream(one);
                                byte[] buffer = new byte[1024];
                                int counts;
                                while ((counts = inputStream.read(buffer)) > 0) {
                                    stream.write(buffer, 0, counts);
                                }
                                stream.close();
                                inputStream.close();

                                JSONObject object = new JSONObject();
                                object.put("path", filePath + fileName);
                                CallbackInfo info = new CallbackInfo();
                                info.callbackId = callBackName;
                                info.data = object.toString();
                                info.error = null;
                                excuteCallbackOnMainThread(info);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            if (stream != null) {
                                stream.close();
                            }
                            if (inputStream != null) {
                                inputStream.close();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }).start();

            }
        });
    }

    class MobStartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent it = new Intent(mContext, MobActivity.class);
            it.putExtra("identification", intent.getStringExtra("identification"));
            it.putExtra("paramsWhat", intent.getStringExtra("paramsWhat"));
            it.putExtra("isShowSplashActivity", false);

            ActivityUtils.startActivity(it, R.anim.up_from_in, android.R.anim.fade_out);
        }
    }

    public void getMedia(String params, String callBackName) {
        if (MDTextUtil.isEmpty(params)) {
            return;
        }
        this.callbackId = callBackName;
        final MDMedia media = MDGsonUtil.getInstance().fromJson(params, MDMedia.class);
        this.media = media;
        setPermiss(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE
                , Manifest.permission.READ_EXTERNAL_STORAGE
                , Manifest.permission.CAMERA}, new PermissionUtils.OnPermissionListener() {
            @Override
            public void onPermissionGranted() {
                if (media.mediaType.equals("video")) {
                    if (media.sourceType.equals("album")) {
                        pickVideo();
                    } else if (media.sourceType.equals("camera")) {
                        captureVideo(media.cameraId);
                    } else {
                        Logger.log("", 2, "不支持类型:" + media.sourceType, 0);
                    }
                } else if (media.mediaType.equals("pic")) {
                    if (media.sourceType.equals("album")) {
                        pickImage();
                    } else if (media.sourceType.equals("camera")) {
                        takePhoto(media.encodingType, media.cameraId);
                    } else {
                        Logger.log("", 2, "不支持类型:" + media.sourceType, 0);
                    }
                } else {
                    Logger.log("", 2, "不支持类型:" + media.mediaType, 0);
                }
            }

            @Override
            public void onPermissionDenied(String[] deniedPermissions) {

            }
        });
    }


    public void saveMediaToAlbum(final String params, final String callBackName) {
        requestStoragePermission(new IPermission() {
            @Override
            public void onPermissionGranted() {
                String url = resolvePath(callBackName, params);
                if (url == null) {
                    return;
                }
                MDImageUtil.saveImageToAlbum(new File(url), mContext);
                JSONObject object = new JSONObject();
                try {
                    object.put("status", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                excuteCallback(callBackName, object.toString(), null);
            }
        });

    }
}
