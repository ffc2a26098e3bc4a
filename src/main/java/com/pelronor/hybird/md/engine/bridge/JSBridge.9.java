package com.pelronor.hybird.md.engine.bridge;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.location.Criteria;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.DocumentsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.blankj.utilcode.util.ActivityUtils;
import com.pelronor.BridgeTask;
import com.pelronor.CompressListener;
import com.pelronor.PrivacyPrefs;
import com.pelronor.TaskResult;
import com.pelronor.ZipUtils;
import com.pelronor.hybird.md.engine.bridge.luban.Luban;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.entity.MDMedia;
import com.pelronor.hybird.md.engine.entity.SmsParam;
import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.ui.mob.MobActivity;
import com.pelronor.hybird.md.engine.util.AppInfoUtil;
import com.pelronor.hybird.md.engine.util.MDFileUtil;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.util.MDImageUtil;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDNativeUtils;
import com.pelronor.hybird.md.engine.util.PermissionUtils;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.immersionbar.ImmersionUtils;
import com.pelronor.mdmodule.R;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class JSBridge extends MDModule implements INativieMethod {

    public String grantCallbackId;
    public static final int REQUEST_CODE_1006 = 1006;
    public static final int CODE_PERMISSION_GRANTED = 1007;
    private String callbackId;
    public static final String RESTART_ACTION = "com.pelronor.micro.restart";
    public static final String ACTION_START_NEW = "com.pelronor.micro.startnew";

    LocationManager locationManager;
    Criteria criteria;
    LocationListener locationListener;


    /**
     * 判断Android/data目录的读应用所有权是否已经授予了
     */
    public boolean hasAndroidDataPermission(Context context) {
        boolean hasPermission = false;
        for (UriPermission persistedUriPermission :
                context.getContentResolver().getPersistedUriPermissions()) {

            Uri uri = persistedUriPermission.getUri();
            String uriStr = uri.toString();
            String target = "content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata";
            if (uriStr.equals(target)) {
                hasPermission = true;
                break;
            }
        }
        return hasPermission;
    }

    public void requestGrantAndroidData(String param, final String callbackId) {

        JSONObject jsonObject = new JSONObject();
        if (hasAndroidDataPermission(mContext)) {
            try {
                jsonObject.put("code", 0);
                excuteCallback(callbackId, jsonObject.toString(), null);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            grantCallbackId = callbackId;
            //开启SAF
            String path = "content://com.android.externalstorage.documents/document/primary%3AAndroid%2Fdata";
            Uri uri = Uri.parse(path);

            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
            intent.addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            startActivityForResult(intent, REQUEST_CODE_1006);
        }
    }

    class UnzipTask extends AsyncTask<Void, Integer, Boolean> {

        private MDMainActivity activity;
        private String zipPath;
        private String targetPath;
        private String callbackId;
        private String password;

        public UnzipTask(MDMainActivity activity, String zipPath, String targetPath, String callbackId, String password) {
            this.activity = activity;
            this.zipPath = zipPath;
            this.targetPath = targetPath;
            this.callbackId = callbackId;
            this.password = password;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return ZipUtils.unzip(activity, zipPath, targetPath, password);
        }


        protected void onUnzipFinished(Boolean success) {
            int code;
            String msg;
            if (success) {
                code = 0;
                msg = "解压完成";
            } else {
                code = -1;
                msg = "解压失败";
            }
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("code", code);
                jsonObject.put("msg", msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            excuteCallback(callbackId, jsonObject.toString(), null);
        }


        @Override
        protected void onPostExecute(Boolean aBoolean) {
            onUnzipFinished(aBoolean);
        }
    }

    private static MDModule currentModule;
    private static final int REQUEST_CODE2 = 103;

    /**
     * 自定义权限监听
     */
    private IPermission permissionCallback;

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
                LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext.getApplicationContext());
                if (((MDMainActivity) mContext).broadcastReceiverMap.containsKey(ACTION_START_NEW)) {
                    broadcastManager.unregisterReceiver(((MDMainActivity) mContext).broadcastReceiverMap.get(ACTION_START_NEW).getReceiver());
                    ((MDMainActivity) mContext).broadcastReceiverMap.remove(JSBridge.ACTION_START_NEW);
                }
                openMApp(appId, appParams);
            }
        }
    }

    class MobStartReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Intent serverIntent = new Intent(mContext, MobActivity.class);
            serverIntent.putExtra("identification", intent.getStringExtra("identification"));
            serverIntent.putExtra("paramsWhat", intent.getStringExtra("paramsWhat"));
            serverIntent.putExtra("isShowSplashActivity", false);
            ActivityUtils.startActivity(serverIntent, R.anim.up_from_in, android.R.anim.fade_out);
        }

    }


    class ImageTask extends AsyncTask<BridgeTask, Void, TaskResult> {
        private Context context;

        public ImageTask(Context context) {
            this.context = context;
        }

        @Override
        protected TaskResult doInBackground(BridgeTask... bridgeTasks) {
            return handleTask(bridgeTasks);
        }

        @Override
        protected void onPostExecute(TaskResult bridgeTask) {
            handleResult(bridgeTask);
        }

        protected TaskResult handleTask(BridgeTask... bridgeTasks) {

            BridgeTask bridgeTask = bridgeTasks[0];
            if (bridgeTask == null) {
                return null;
            }
            TaskResult taskResult = new TaskResult();
            int what = bridgeTask.what;
            switch (what) {
                case 101:   //相机选择拍照上传
                    takePhoto(bridgeTask, taskResult);
                    break;
                case 102: //相机选择本地相册
                    selectPhoto(bridgeTask, taskResult);
                    break;
                case CODE_PERMISSION_GRANTED: //授权回调
                    if (permissionCallback != null) {
                        permissionCallback.onPermissionGranted();
                    }
                    break;
                default:
                    break;
            }
            return taskResult;
        }

        protected void handleResult(TaskResult taskResult) {
            if (taskResult == null) {
                return;
            }


            switch (taskResult.what) {
                case 101:   //相机选择拍照上传
                    sendPhotoResult(taskResult);
                    break;
                case 102: //相机选择本地相册
                    sendPhotoResult(taskResult);
                    break;
                default:
                    break;
            }
        }


        private void selectPhoto(BridgeTask bridgeTask, TaskResult taskResult) {
            MDMedia mdMedia = (MDMedia) bridgeTask.params.get("mdMedia");
            taskResult.what = 102;
            String resultPath = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AppInfoUtil.isTargetOverOrThirty(context)) {
                resultPath = saveUriToFile((Uri) bridgeTask.params.get("selectedImageUri"), mdMedia, context);
            } else {
                //选择的图片地址
                resultPath = bridgeTask.params.get("picPath").toString();
            }
            if (mdMedia.selectMaxSize > 0 && MDImageUtil.limitMaxSize(new File(resultPath), mdMedia.selectMaxSize)) {
                taskResult.success = true;
                taskResult.put("code", -2);
                taskResult.put("msg", "图片大小超过最大限制");
            } else {
                String compressResultPath = savePhotoToFile(new File(resultPath), mdMedia);

                if (compressResultPath != null) {
                    if (mdMedia.compressMaxSize > 0) {
                        taskResult.put("code", 1);
                        compressPhoto(resultPath, compressResultPath, compressResultPath, mdMedia, taskResult, mdMedia.compressMaxSize, mdMedia.targetWidth, mdMedia.targetHeight);
                    } else {
                        taskResult.success = true;
                        taskResult.put("code", 0);
                        taskResult.put("msg", "图片获取成功");
                        taskResult.put("originPhotoPath", resultPath);
                        taskResult.put("savePhotoPath", compressResultPath);
                        if (mdMedia.saveToPhotoAlbum) {
                            //保存到相册
                            MDImageUtil.saveImageToAlbum(new File(compressResultPath), context);
                        }
                    }
                } else {
                    taskResult.put("error", "操作出错,请重试");
                }
            }
        }


        private void takePhoto(BridgeTask bridgeTask, TaskResult taskResult) {
            File takePhotoFile = (File) bridgeTask.params.get("takePhotoPath");
            MDMedia mdMedia = (MDMedia) bridgeTask.params.get("mdMedia");
            taskResult.what = 101;

            String compressResultPath = savePhotoToFile(takePhotoFile, mdMedia);
            if (compressResultPath != null) {
                //压缩成功
                if (mdMedia.compressMaxSize > 0) {
                    taskResult.put("code", 1);
                    compressPhoto(takePhotoFile.getAbsolutePath(), compressResultPath, compressResultPath, mdMedia, taskResult, mdMedia.compressMaxSize, mdMedia.targetWidth, mdMedia.targetHeight);
                } else {
                    taskResult.success = true;
                    taskResult.put("code", 0);
                    taskResult.put("msg", "图片获取成功");
                    taskResult.put("originPhotoPath", takePhotoFile.getAbsolutePath());
                    taskResult.put("savePhotoPath", compressResultPath);
                    if (mdMedia.saveToPhotoAlbum) {
                        //保存到相册
                        MDImageUtil.saveImageToAlbum(takePhotoFile, context);
                    }
                }

            } else {   //压缩失败 提示错误
                taskResult.put("error", "操作出错,请重试");
            }
        }

        //异步压缩图片并保存到本地
        private void compressPhoto(String originPhotoPath, String normalPhotoPath, String savePhotoPath, MDMedia mdMedia, TaskResult taskResult, int maxSize, int targetWidth, int targetHeight) {
            Luban.a(mContext, new File(normalPhotoPath), new File(savePhotoPath)).b(maxSize).d(targetHeight).c(targetWidth).a(4).a(new CompressListener() {
                @Override
                public void onSuccess(File compressFile) {
                    if (mdMedia.saveToPhotoAlbum) {
                        //保存到相册
                        MDImageUtil.saveImageToAlbum(compressFile, context);
                    }

                    File originPhotoFile = new File(normalPhotoPath);
                    if (!normalPhotoPath.equals(compressFile.getAbsolutePath())) {
                        if (originPhotoFile.exists()) {
                            originPhotoFile.delete();
                        }
                    }
                    taskResult.success = true;
                    taskResult.put("code", 0);
                    taskResult.put("msg", "压缩完成");
                    taskResult.put("originPhotoPath", originPhotoPath);
                    taskResult.put("savePhotoPath", compressFile.getAbsolutePath());
                    sendPhotoResult(taskResult);
                }

                @Override
                public void onStart() {
                }

                @Override
                public void onError(Throwable error) {
                    taskResult.success = false;
                    taskResult.put("code", -1);
                    taskResult.put("msg", error.getLocalizedMessage());
                    sendPhotoResult(taskResult);

                }
            });
        }

        private void sendPhotoResult(TaskResult taskResult) {
            try {
                int code = (taskResult.data.get("code") == null ? 0 : Integer.valueOf(taskResult.data.get("code").toString()));
                if (code == 1) {
                    return;
                }
                String msg = (taskResult.data.get("msg") == null ? null : taskResult.data.get("msg").toString());

                if (code == -2) {
                    //以json返回结果
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("code", code);
                        jsonObject.put("msg", msg);
                        excuteCallback(callbackId, jsonObject.toString(), null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return;
                }

                String originPhotoPath = (taskResult.data.get("originPhotoPath") == null ? null : taskResult.data.get("originPhotoPath").toString());
                String savedPhotoPath = (taskResult.data.get("savePhotoPath") == null ? null : taskResult.data.get("savePhotoPath").toString());
                String error = (taskResult.data.get("error") == null ? null : taskResult.data.get("error").toString());
                handleImageResult(taskResult.success, savedPhotoPath, originPhotoPath, null, error);
            } catch (Exception e) {
                MDModlueUtil.log("回调异常----" + e.getLocalizedMessage());
            }
        }

        //将原图压缩并保存到本地临时文件中
        private String savePhotoToFile(File file, MDMedia mdMedia) {
            File photoCompressBaseFile = MDFileUtil.getPhotoCompressBaseFile(context);
            String postFix = mdMedia.encodingType.equals("jpg") ? "jpg" : "png";
            File savedFile = new File(photoCompressBaseFile, createTimeStamp() + "." + postFix);
            if (MDImageUtil.savePhotoImage(file, savedFile, mdMedia.quality,
                    mdMedia.targetWidth, mdMedia.targetHeight)) {
                return savedFile.getPath();
            } else {
                return null;
            }
        }

        private String saveUriToFile(Uri uri, MDMedia mdMedia, Context context) {

            File filesDir = context.getFilesDir();
            File file = new File(filesDir, createTimeStamp() + "." + normalizeImageType(mdMedia.encodingType));
            if (MDImageUtil.saveImageFromUri(context, uri, file)) {
                return file.getAbsolutePath();
            } else {
                return null;
            }

        }

        public String normalizeImageType(String encodingType) {
            if (encodingType == null || encodingType.isEmpty()) {
                return "jpg"; // 默认类型
            }

            String lowerType = encodingType.toLowerCase();

            switch (lowerType) {
                case "jpg":
                case "jpeg":
                    return "jpg";
                case "png":
                    return "png";
                case "webp":
                    return "webp";
                default:
                    return "jpg"; // 未识别格式都默认jpg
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
}
