package com.pelronor.hybird.md.engine.bridge;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import com.pelronor.BridgeTask;
import com.pelronor.CompressListener;
import com.pelronor.Logger;
import com.pelronor.hybird.md.engine.bridge.luban.Luban;
import com.pelronor.hybird.md.engine.context.MDApplication;
import com.pelronor.hybird.md.engine.device.MDAudioManager;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.entity.MDMedia;
import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.ui.mob.MobActivity;
import com.pelronor.hybird.md.engine.util.AppInfoUtil;
import com.pelronor.hybird.md.engine.util.MDFileUtil;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.util.MDImageUtil;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.util.MDUriUtils;
import com.pelronor.hybird.md.engine.util.PermissionUtils;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 桥
 */
@SuppressLint("NewApi")
public class JSBridge extends MDModule implements INativieMethod {

    private String audioPath;
    public static final int REQUEST_CODE = 301;
    private IPermission permissionCallback;
    private MDMedia media;
    private File recordFile;
    private File cacheFile;
    private MediaPlayer mediaPlayer;
    private int mediaState = 0;// 0:播放一遍，-1：无数次，其他：x次
    private String callbackId;
    private static MDModule currentModule;

    LocationManager locationManager;
    Criteria criteria;
    LocationListener locationListener;

    ///权限相关回调id
    public String grantCallbackId;

    public static final String RESTART_ACTION = "com.pelronor.micro.restart";
    ///重新启动另一个微应用的广播
    public static final String ACTION_START_NEW = "com.pelronor.micro.startnew";

    public static final int REQUEST_CODE_1006 = 1006;

    class RestartReceiver extends BroadcastReceiver {
        private boolean restart = false;

        public RestartReceiver(boolean restart, String appId, String appParams) {
            this.restart = restart;
            this.appId = appId;
            this.appParams = appParams;
        }

        private String appId;
        private String appParams;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (restart) {
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext.getApplicationContext());
                if (((MDMainActivity) mContext).broadcastReceiverMap.containsKey(ACTION_START_NEW)) {
                    localBroadcastManager.unregisterReceiver(((MDMainActivity) mContext).broadcastReceiverMap.get(ACTION_START_NEW).getReceiver());
                    ((MDMainActivity) mContext).broadcastReceiverMap.remove(ACTION_START_NEW);
                }
                openMApp(appId, appParams);
            }
        }
    }

    /**
     * 文本值与类型
     */
    class ResultItem {
        public static final int TYPE_FIRST = 1;
        public static final int TYPE_SECOND = 2;
        public static final int TYPE_THIRD = 3;
        public static final int TYPE_FOURTH = 4;
        public static final int TYPE_FIFTH = 5;
        public static final int TYPE_SIXTH = 6;
        String value;
        int type;

        public ResultItem(String value, int type) {
            this.value = value;
            this.type = type;
        }
    }

    public String callbackName;


    public void startRecord(final String params, final String callbackId) {
        IPermission result = new IPermission() {
            @Override
            public void onPermissionGranted() {
                boolean usesystem = false;
                if (null == params) {
                    audioPath = newAudioFilePath();
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(params);
                        if (!TextUtils.isEmpty(jsonObject.optString("path"))) {
                            audioPath = MDModlueUtil.getRealFilePath(jsonObject.optString("path"), mContext);
                        } else {
                            audioPath = newAudioFilePath();
                        }
                        usesystem = jsonObject.optBoolean("usesystem");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (!usesystem) {
                    String[] permissions = new String[]{Manifest.permission.RECORD_AUDIO};
                    setPermiss(permissions, new PermissionUtils.OnPermissionListener() {
                        @Override
                        public void onPermissionGranted() {
                            MDAudioManager.getInstance().startRecord(audioPath);
                        }

                        @Override
                        public void onPermissionDenied(String[] deniedPermissions) {

                        }
                    });
                } else {
                    launchRecordIntent(audioPath);
                }

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("status", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                excuteCallback(callbackId, jsonObject.toString(), null);
            }
        };
        requestStoragePermission(result);
    }

    /**
     * 启动系统录音uri:android.provider.MediaStore.RECORD_SOUND
     *
     * @param audioPath 音频文件地址
     */
    private void launchRecordIntent(String audioPath) {
        final String DEFAULT_RECORD_LOCATION = audioPath;
        Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        Uri targetUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ContentValues contentValues = new ContentValues(1);
            String fileName = new File(audioPath).getAbsolutePath();
            contentValues.put(MediaStore.MediaColumns.DATA, fileName);
            targetUri = mContext.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, contentValues);
        } else {
            targetUri = Uri.fromFile(new File(DEFAULT_RECORD_LOCATION));
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, targetUri);
        startActivityForResult(intent, 205);
    }

    /**
     * 停止录音并回调
     * {
     * "path":”xx/xxx.amr",
     * "duration": 0
     * }
     */
    public void stopRecord(String params, String callbackId) {
        JSONObject jsonObject = new JSONObject();
        try {
            long duration = MDAudioManager.getInstance().stopReord();
            jsonObject.put("path", MDAudioManager.getInstance().getCurrentFilePath());
            jsonObject.put("duration", duration / 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        MDAudioManager.getInstance().setCurrentFilePath();
        excuteCallback(callbackId, jsonObject.toString(), null);
    }

    public void startPlay(final String params, final String callbackId) {
        IPermission result = new IPermission() {
            @Override
            public void onPermissionGranted() {
                String path = resolvePath(callbackId, params);
                if (TextUtils.isEmpty(path)) return;

                HashMap<String, String> paramsMap = MDGsonUtil.jsonToMap(params);
                try {
                    JSONObject jsonObject = new JSONObject(params);
                    mediaState = jsonObject.optInt("repeats", 0);

                    InputStream inputStream = MDModlueUtil.getPathStream(paramsMap.get("path"), mContext);
                    if (inputStream == null) {
                        excuteCallback(callbackId, null, "参数不能为空 ");
                        return;
                    }
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    stopRecord(null, null);
                    mediaPlayer = new MediaPlayer();
                    try {
                        mediaPlayer.setDataSource(path);
                        mediaPlayer.prepare();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Logger.log("", 2, "播放文件出错", 0);
                    }
                    mediaPlayer.start();
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            JSONObject jsonObject = new JSONObject();
                            try {
                                if (mediaState == 0) {
                                    jsonObject.put("status", true);
                                    excuteCallback(callbackId, jsonObject.toString(), null);
                                } else if (mediaState == -1) {
                                    mediaPlayer.setLooping(true);
                                } else if (mediaState == 1) {
                                    jsonObject.put("status", true);
                                    excuteCallback(callbackId, jsonObject.toString(), null);
                                } else {
                                    mediaPlayer.start();
                                    mediaState--;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        requestStoragePermission(result);
    }

    /**
     * 设置播放模式
     * <p>
     * {
     * “mode”:1
     * }
     * 1:听筒模式
     * 其他:扬声器模式
     */

    public void setPlayMode(String params, String callbackId) {
        if (params == null) {
            excuteCallback(callbackId, null, "参数不能为空 ");
            Logger.log("", 2, "参数不能为空", 0);
            return;
        }
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        try {
            JSONObject jsonObject = new JSONObject(params);
            if (jsonObject.optInt("mode") == 1) {//听筒
                if (Build.VERSION.SDK_INT >= 21) {
                    audioManager.setSpeakerphoneOn(false);
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    ((Activity) mContext).setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                } else {
                    audioManager.setMode(AudioManager.MODE_IN_CALL);
                }
            } else {//外放
                audioManager.setMode(AudioManager.MODE_NORMAL);
                audioManager.setMicrophoneMute(false);
                audioManager.setSpeakerphoneOn(true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * 停止播放
     */
    public void stopPlay(String params, String callbackId) {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * 创建新的音频文件路径
     */
    private String newAudioFilePath() {
        File audioFileDir = new File(MDFileUtil.getAppSdcardPath(), "audio");
        if (!audioFileDir.exists()) audioFileDir.mkdirs();
        String path = audioFileDir.getPath() + File.separator + createTimeStamp() + ".amr";
        return path;
    }


    public void openVideo(String params, String callbackId) {
        String path = resolvePath(callbackId, params);
        if (path == null) {
            excuteCallback(callbackId, null, "文件不存在 ");
            return;
        }
        playVideoFile(path);
    }

    /**
     * 从参数中解析文件路径，url优先于path
     */
    private String resolvePath(String callbackId, String params) {
        if (params == null) {
            excuteCallback(callbackId, null, "参数不能为空 ");
            Logger.log("", 2, "参数不能为空", 0);
            return null;
        }

        HashMap<String, String> paramsMap = MDGsonUtil.jsonToMap(params);
        String path = paramsMap.get("path");
        if (!TextUtils.isEmpty(paramsMap.get("url"))) path = paramsMap.get("url");
        if (MDTextUtil.isEmpty(path)) {
            excuteCallback(callbackId, null, "参数不能为空 ");
            Logger.log("", 2, "参数不能为空", 0);
            return null;
        }
        return MDModlueUtil.getRealFilePath(path, mContext);
    }

    private void playVideoFile(String path) {
        Intent i = new Intent();
        i.setAction(Intent.ACTION_VIEW);
        if (path.startsWith("http://") || path.startsWith("https://")) {
            String ext = MimeTypeMap.getFileExtensionFromUrl(path);
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            i.setDataAndType(Uri.parse(path), type);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri contentUri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileProvider", new File(path));
                i.setDataAndType(contentUri, "video/*");
            } else {
                i.setDataAndType(Uri.fromFile(new File(path)), "video/*");
            }
        }
        mContext.startActivity(i);
    }

    /**
     * 选择视频
     */
    private void pickVideo() {
        Intent intent = new Intent();
        intent.setType("video/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, 203);

    }

    /**
     * 调用系统摄像头 录制视频
     */
    private void captureVideo(int cameraFacing) {
        cacheFile = new File(MDFileUtil.getVideoBaseFile(mContext), createTimeStamp() + ".mp4");
        Intent captureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        captureIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        Uri saveFileUri;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {   // 7.0及以上使用此方法
            saveFileUri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileProvider", cacheFile);
        } else {
            saveFileUri = Uri.fromFile(cacheFile);
        }
        captureIntent.putExtra("android.intent.extras.CAMERA_FACING", cameraFacing);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, saveFileUri);
        startActivityForResult(captureIntent, 204);
    }

    /**
     * 拍照
     */
    private void takePhoto(String filename, int cameraFacing) {
        try {
            File baseFile = MDFileUtil.getPhotoBaseFile(mContext.getApplicationContext());
            String photoFileName = createTimeStamp() + "." + filename;
            recordFile = new File(baseFile, photoFileName);
            Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            Uri captureUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                captureUri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileProvider", recordFile);
            } else {
                captureUri = Uri.fromFile(recordFile);
            }
            intent.putExtra("android.intent.extras.CAMERA_FACING", cameraFacing);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
            intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, 201);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log("JSBridge", 1, "打开相机失败", 0);
        }
    }

    /**
     * 选择图片
     */
    private void pickImage() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, 202);
    }

    private String createTimeStamp() {
        SimpleDateFormat sd = new SimpleDateFormat("yyyyMMddHHmmsss", Locale.getDefault());
        return sd.format(new Date());
    }

    private void handleImageResult(boolean isSuccess, String data, String originData, String flag, String actionKinds) {
        JSONObject result = new JSONObject();
        String base64Data = null;
        if (media.destinationType.equals("base64")) {
            if (data != null) {
                File file = new File(data);
                if (file.exists()) {
                    base64Data = MDImageUtil.encodeImageTo64(file);
                }
            }
            if (originData != null && media.isGetOriginDate) {
                if (new File(originData).exists()) {
                    compressImage(originData, data, base64Data);
                    return;
                }
            }
        }

        if (isSuccess) {
            try {
                if (!TextUtils.isEmpty(data)) {
                    result.put("data", data);
                }
                if (!TextUtils.isEmpty(data)) {
                    result.put("base64Data", base64Data);
                }
                if (!TextUtils.isEmpty(originData)) {
                    result.put("originData", originData);
                }
                if (!TextUtils.isEmpty(originData)) {
                    result.put("originBase64", null);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            excuteCallback(callbackId, result.toString(), null);
        } else {
            excuteCallback(callbackId, null, "获取照片出错");
            return;
        }
    }

    /**
     * 压缩图片
     * @param originData:原始图片
     * @param compressData:压缩图片路径
     * @param base64Data:压缩图片的base64编码
     */
    private void compressImage(final String originData, final String compressData, final String base64Data) {
        Luban.a(mContext, new File(originData), new File(compressData))
                .b(4 * 1024)
                .d(0)
                .c(0)
                .a(4)
                .a(new CompressListener() {
                    @Override
                    public void onSuccess(File file) {
                        if (media.saveToPhotoAlbum) {
                            //保存到相册中
                            MDImageUtil.saveImageToAlbum(file, mContext);
                        }
                        JSONObject result = new JSONObject();
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AppInfoUtil.isTargetOverOrThirty(mContext)) {
                                File compressFile = new File(originData);
                                if (!originData.equals(file.getAbsolutePath()) &&
                                        compressFile.exists()) {
                                    compressFile.delete();
                                }
                            }
                            result.put("code", 0);
                            result.put("msg", "压缩完成");
                            result.put("data", compressData);
                            result.put("base64Data", base64Data);
                            result.put("originData", file.getAbsolutePath());
                            result.put("originBase64", MDImageUtil.encodeImageTo64(file));
                            CallbackInfo callbackInfo = new CallbackInfo();
                            callbackInfo.callbackId = callbackId;
                            callbackInfo.data = result.toString();
                            excuteCallbackOnMainThread(callbackInfo);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        JSONObject result = new JSONObject();
                        try {
                            result.put("code", -1);
                            result.put("msg", e.getLocalizedMessage());
                            CallbackInfo callbackInfo = new CallbackInfo();
                            callbackInfo.callbackId = callbackId;
                            callbackInfo.data = result.toString();
                            excuteCallbackOnMainThread(callbackInfo);
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }

                    @Override
                    public void onStart() {

                    }
                });
    }

    private void handleVideoResult(boolean isSuccess, String vieoData, int duration, String flag) {
        JSONObject result = new JSONObject();

        if (isSuccess) {
            try {
                if (!TextUtils.isEmpty(vieoData)) {
                    result.put("data", vieoData);
                }

                if (!TextUtils.isEmpty(vieoData)) {
                    result.put("duration", duration);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            excuteCallback(callbackId, result.toString(), null);
        } else {
            excuteCallback(callbackId, null, "获取照片出错");
            return;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 201:
                    BridgeTask takePhotoTask = new BridgeTask();
                    takePhotoTask.action = 101;
                    takePhotoTask.put("mdMedia", media);
                    takePhotoTask.put("takePhotoPath", recordFile);
                    new ImageTask(mContext.getApplicationContext()).execute(takePhotoTask);
                    break;
                case 202:
                    String selectedImagePath = MDUriUtils.getPath(mContext, data.getData());
                    BridgeTask selectImageTask = new BridgeTask();
                    selectImageTask.action = 102;
                    selectImageTask.put("mdMedia", media);
                    selectImageTask.put("picPath", selectedImagePath);
                    selectImageTask.put("selectedImageUri", data.getData());
                    new ImageTask(mContext.getApplicationContext()).execute(selectImageTask);
                    break;
                case 1007:
                    if (permissionCallback != null) {
                        permissionCallback.onPermissionGranted();
                    }
                    break;
                case 103:

                    break;
                case REQUEST_CODE_1006: {
                    JSONObject result = new JSONObject();
                    if (resultCode == Activity.RESULT_OK) {
                        mContext.getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        try {
                            result.put("code", 0);
                            excuteCallback(grantCallbackId, result.toString(), null);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            result.put("code", -1);
                            excuteCallback(grantCallbackId, result.toString(), null);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
                case 203: {
                    MediaPlayer mediaPlayer = new MediaPlayer();
                    String filePath = MDUriUtils.getPath(mContext, data.getData());
                    try {
                        mediaPlayer.setDataSource(filePath);
                        mediaPlayer.prepare();
                        handleVideoResult(true, filePath, mediaPlayer.getDuration(), null);
                    } catch (Exception e) {
                    }
                    break;
                }
                case 204: {
                    MediaPlayer mediaPlayer = new MediaPlayer();
                    try {
                        mediaPlayer.setDataSource(cacheFile.getPath());
                        mediaPlayer.prepare();
                        int duration = mediaPlayer.getDuration();
                        handleVideoResult(true, cacheFile.getPath(), duration, null);
                    } catch (Exception e) {
                    }
                    break;
                }
                case 205: {
                    String path;
                    File file;
                    path = MDUriUtils.getPath(mContext, data.getData());
                    file = new File(path);
                    File save = new File(audioPath);
                    copyFile(file, save);
                    break;
                }
            }
        } else {
            if (resultCode == Activity.RESULT_CANCELED) {
                if (!TextUtils.isEmpty(callbackId)) {
                    JSONObject result = new JSONObject();
                    try {
                        result.put("msg", "用户取消");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    excuteCallback(callbackId, null, result.toString());
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
