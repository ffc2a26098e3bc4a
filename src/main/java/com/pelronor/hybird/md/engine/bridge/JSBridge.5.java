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


    public String getDeviceByUUId(String params, String callbackId) {
        JSONObject object = new JSONObject();
        MDSharedPreference sp = new MDSharedPreference(mContext);
        String uuid = MDSharedPreference.getData(mContext, "deviceUuid");
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString().replace("-", "");
            MDSharedPreference.saveData(mContext, "deviceUuid", uuid);
        }
        return uuid;
    }

    /**
     * 异步方式获取设备id
     *
     * @param params
     * @param callbackId
     */
    public void getDeviceIdAsync(final String params, final String callbackId) {
        final JSONObject object = new JSONObject();
        if (TextUtils.isEmpty(callbackName)) {
            final String spDeviceId = com.pelronor.WdgVersionStore.getInstance(mContext).getString(mContext, "spDeviceId");
            setPermiss(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionUtils.OnPermissionListener() {
                @Override
                public void onPermissionGranted() {
                    String packageName = mContext.getPackageName();
                    String appName = new String(Base64.encode(packageName.getBytes(), Base64.NO_PADDING)).replaceAll("\n", "");
                    String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "." + appName;
                    File file = new File(path);
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    String filePath = path + File.separator + "temp";
                    final File one = new File(filePath);
                    if (!one.exists()) {
                        try {
                            one.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (TextUtils.isEmpty(spDeviceId)) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1024];
                        int bytesRead;
                        try {
                            FileInputStream fis = new FileInputStream(one);

                            while ((bytesRead = fis.read(buffer)) != -1) {
                                baos.write(buffer, 0, bytesRead);
                            }
                            fis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        final String fileString = baos.toString();
                        if (!TextUtils.isEmpty(fileString)) {
                            byte[] decrypt = decrypt(fileString);
                            if (decrypt != null) {
                                callbackName = new String(decrypt);
                                com.pelronor.WdgVersionStore.getInstance(mContext).putString(mContext, "spDeviceId", callbackName);
                            } else {
                                callbackName = createDeviceId();
                                com.pelronor.WdgVersionStore.getInstance(mContext).putString(mContext, "spDeviceId", callbackName);
                                writeDeviceIdFile(callbackName, one);
                            }
                        } else {
                            callbackName = createDeviceId();
                            com.pelronor.WdgVersionStore.getInstance(mContext).putString(mContext, "spDeviceId", callbackName);
                            writeDeviceIdFile(callbackName, one);
                        }
                    } else {
                        callbackName = spDeviceId;
                        writeDeviceIdFile(callbackName, one);
                    }


                    try {
                        object.put("code", 0);
                        object.put("deviceId", callbackName);
                        excuteCallback(callbackId, object.toString(), null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onPermissionDenied(String[] deniedPermissions) {
                    if (TextUtils.isEmpty(spDeviceId)) {
                        callbackName = createDeviceId();
                        com.pelronor.WdgVersionStore.getInstance(mContext).putString(mContext, "spDeviceId", callbackName);
                    } else {
                        callbackName = spDeviceId;
                    }


                    try {
                        object.put("code", 0);
                        object.put("deviceId", callbackName);
                        excuteCallback(callbackId, object.toString(), null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            try {

                object.put("code", 0);
                object.put("deviceId", callbackName);
                excuteCallback(callbackId, object.toString(), null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    private String createDeviceId() {
        ActionKind info = getDeviceIdInfo();
        String tempInfo = Build.MODEL + "_" + Build.MANUFACTURER + "_" + Build.DISPLAY;
        String defaultId = new String(Base64.encode(tempInfo.getBytes(), Base64.NO_PADDING)).replaceAll("\n", "");

        if (!TextUtils.isEmpty(info.name)) {
            info.name = info.name.toUpperCase();
        }
        callbackName = info.code + defaultId + "|" + info.name;

        return callbackName;
    }

    /**
     * 写入设备Id到磁盘
     *
     * @param deviceId 设备id
     * @param one
     */
    private void writeDeviceIdFile(String deviceId, File one) {
        try {
            String temp = new String(encrypt(deviceId), "ISO-8859-1");
            FileOutputStream fos = new FileOutputStream(one);
            fos.write(temp.getBytes());
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * 获取设备id的类型
     *
     * @return ActionKind
     */
    public ActionKind getDeviceIdInfo() {
        String info;
        if (!DeviceID.supportedOAID(mContext)) {
            info = DeviceID.getAndroidID(mContext);
            if (!MDTextUtil.isEmpty(info)) {
                return new ActionKind(info, 2);
            }

            //android自带的
            info = Build.SERIAL;
            if (!MDTextUtil.isEmpty(info) && !info.equals("unknown")) {
                return new ActionKind(info, 3);
            }

            //获取Widevine的device unique id.
            info = DeviceID.getWidevineID();
            if (!MDTextUtil.isEmpty(info)) {
                return new ActionKind(info, 4);
            }

            String deviceId = DeviceID.getUniqueID(mContext);
            if (!TextUtils.isEmpty(deviceId)) {
                return new ActionKind(deviceId, 5);
            }

            info = UUID.randomUUID().toString().replace("-", "");
            return new ActionKind(info, 6);
        } else {
            info = DeviceID.getOAID();
            if (!TextUtils.isEmpty(info)) {
                String temInfo = info.replaceAll(" ", "").replaceAll("-", "").replaceAll("0", "");
                if (TextUtils.isEmpty(temInfo)) {
                    info = UUID.randomUUID().toString().replace("-", "");
                    return new ActionKind(info, 6);
                }
                return new ActionKind(info, ActionKind.TYPE_1);
            }

            info = UUID.randomUUID().toString().replace("-", "");
            return new ActionKind(info, 6);
        }
    }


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

    public byte[] encrypt(String message) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(getAesKey(),"AES"));
            return cipher.doFinal(message.getBytes());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        }
        return null;
    }

    public byte[] decrypt(String codes) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(getAesKey(), "AES"));
            return cipher.doFinal(codes.getBytes("ISO-8859-1"));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    public byte[] getAesKey() throws NoSuchAlgorithmException {
        String password = android.os.Build.DISPLAY;
        return deriveKey(password);
    }

    // 取SHA-256摘要的前16字节作为AES密钥
    public byte[] deriveKey(String password) throws NoSuchAlgorithmException {
        MessageDigest digester = MessageDigest.getInstance("SHA-256");
        byte[] bytes = digester.digest(password.getBytes());
        byte[] key = new byte[16];
        System.arraycopy(bytes, 0, key, 0, 16);
        return key;
    }

    public void finishCallback(CountDownLatch latch, String data, String callbackId) {
        if (latch != null) {
            latch.countDown();
        }
        handleCallback(data, callbackId);
    }

    /**
     * 根据Wifi信息获取本地Mac
     */
    private static String getMacAddress2(Context context) {
        WifiManager wifi = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        String macAddress = info.getMacAddress();
        if (macAddress != null && macAddress.length() > 0) {
            macAddress = macAddress.replace(":", "");
        }
        return macAddress;
    }


    public void mail(final String params, final String callBackName) {
        requestStoragePermission(new IPermission() {
            @Override
            public void onPermissionGranted() {
                EmailBodyParam email = null;
                if (!MDTextUtil.isEmpty(params)) {
                    email = MDGsonUtil.getInstance().fromJson(params, EmailBodyParam.class);
                }
                Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE);
                String[] to = new String[email.recipients.size()];
                for (int i3 = 0; i3 < to.length; i3++) {
                    to[i3] = email.recipients.get(i3);
                }
                i.putExtra(Intent.EXTRA_EMAIL, to);
                i.putExtra(Intent.EXTRA_TEXT, email.body);
                i.putExtra(Intent.EXTRA_SUBJECT, email.subject);
                ArrayList<Uri> uris = new ArrayList<Uri>();
                for (int i2 = 0; i2 < email.attachments.size(); i2++) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        uris.add(FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileProvider", new File(MDFileUtil.getAppSdcardPath() + "/" + MDWebPathUtil.getFsPath(email.attachments.get(i2)))));
                    } else {
                        uris.add(Uri.parse("file://" + MDFileUtil.getAppSdcardPath() + "/" + MDWebPathUtil.getFsPath(email.attachments.get(i2))));
                    }
                }
                try {
                    i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                    i.setType("*/*");
                    i.setType("message/rfc882");
                    Intent.createChooser(i, "Choose Email Client");
                    mContext.startActivity(i);
                } catch (Exception e) {
                    MDModlueUtil.log("mail--------------->" + e.getLocalizedMessage());
                }
            }
        });

    }

    public String getSchemeURLRealPath(String params, String callBackName) {
        Map pp = MDGsonUtil.jsonToMap(params);
        String url = (String) pp.get("url");
        return MDModlueUtil.getRealFilePath(url, mContext);
    }


    public void installApp(final String params, final String callBackName) {
        requestStoragePermission(new IPermission() {
            @Override
            public void onPermissionGranted() {
                Map pp = MDGsonUtil.jsonToMap(params);
                String url = (String) pp.get("appUri");
                String realPath = MDModlueUtil.getRealFilePath(url, mContext.getApplicationContext());
                AppRestarter.installApk(realPath, mContext);
            }
        });
    }


    public void openApp(String params, String callBackName) {
        if (MDTextUtil.isEmpty(params)) {
            MDModlueUtil.log("参数不能为空！");
            return;
        }
        AppRestarter.openApp(params, mdWebview.getName(), callBackName, mContext, this);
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

    public String appIsInstalled(String params, String callBackName) {
        Map pp = MDGsonUtil.jsonToMap(params);
        String appBundle = (String) pp.get("appBundle");
        return "" + AppRestarter.isAppInstalled(appBundle, mContext);
    }

    public void rebootApp(String params, String callBackName) {
        if (mContext instanceof MobActivity) {
            return;
        }
        AppRestarter.restartApp(mContext);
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
