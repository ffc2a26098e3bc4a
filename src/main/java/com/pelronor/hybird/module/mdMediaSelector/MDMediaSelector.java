/*
 * Exposes a web-bridge module that opens a photo or video picker (or the camera) and compresses a
 * single image file, returning JSON results to callback ids supplied by the caller. open parses a
 * MediaStyle from JSON, requests storage permissions (plus recording for camera with style 2),
 * registers a receiver, then launches PictureSelector. The selection later arrives as a broadcast:
 * the handler unregisters itself, builds a mediaPath array (and optionally a base64 array), and
 * calls back on the main thread. compress copies the source into the cache directory, optionally
 * centre-crops it, and hands it to Luban, which reports success or failure through excuteCallback.
 * mediaStyle and openMediaCallback are shared between open and the receiver, so a second open
 * before the broadcast arrives replaces both.
 */
package com.pelronor.hybird.module.mdMediaSelector;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;

import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.entity.LocalMedia;
import com.pelronor.hybird.md.engine.bridge.IPermission;
import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.util.MDImageUtil;
import com.pelronor.hybird.md.engine.util.MDJsonUtil;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDResourcesUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.util.PermissionUtils;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.module.mdMediaSelector.entity.MediaStyle;
import com.pelronor.hybird.module.mdMediaSelector.me.shaohui.advancedluban.Luban;
import com.pelronor.hybird.module.mdMediaSelector.me.shaohui.advancedluban.OnCompressListener;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public class MDMediaSelector extends MDModule {
    /**
     * The only action the result receiver registered in init accepts. From Android 13 on it is
     * registered as not exported.
     */
    public static final String BROADCAST_ACTION = "com.pelronor.mdMediaSelector";

    /**
     * Chunk size in bytes for the copy loop in writeFileFromIS. A 20000-byte file is copied in
     * three reads: 8192, 8192 and 3616.
     */
    private static int sBufferSize = 8192;

    /**
     * Non-null only between init and the first broadcast. init checks it so it never registers
     * twice, and onReceive clears it after unregistering, so the next open registers again.
     */
    private BroadcastReceiver mBroadcastReceiver;
    /**
     * Shared by the receiver and getJsonObj, each of which replaces it. The compression callbacks
     * build their own local object instead.
     */
    private JSONObject resultObj = null;
    private List<LocalMedia> selectList = new ArrayList<>();
    /**
     * Set by open and read later by the receiver and getPathBase64, so open must run before either
     * of them.
     */
    private MediaStyle mediaStyle = null;
    /**
     * Kept as a field because the picker result comes back asynchronously through the receiver,
     * not as a return value of open.
     */
    private String openMediaCallback;
    /**
     * Requested for the gallery and for the camera unless the media style is 2.
     */
    private final String[] albumPermission = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Requested only when the camera is opened with media style 2.
     */
    private final String[] audioPermission = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO
    };

    public MDMediaSelector(Context context, MDWebview mdWebview) {
        super(context, mdWebview);
    }

    /**
     * Narrows the permission listener to a grant callback. On denial it only shows a dialog and
     * never invokes iPermission, so open then ends without answering its callback.
     */
    public void initPermison(String[] manifestPermission, final IPermission iPermission) {
        setPermiss(manifestPermission, new PermissionUtils.OnPermissionListener() {

            @Override
            public void onPermissionGranted() {
                iPermission.onPermissionGranted();
            }

            @Override
            public void onPermissionDenied(String[] deniedPermissions) {
                showPermissionDialog("音频权限、存储权限", "");
            }
        });
    }

    /**
     * Idempotent while a receiver is registered: a second call does nothing until onReceive clears
     * the field.
     */
    public void init() {
        if (mBroadcastReceiver == null) {
            mBroadcastReceiver = new MyBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BROADCAST_ACTION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mContext.registerReceiver(mBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                mContext.registerReceiver(mBroadcastReceiver, intentFilter);
            }
        }
    }

    /**
     * 媒体选择器
     */
    public void open(String param, String cb) {
        // Stored before the empty check, so an empty param still replaces the previous callback
        // id, but nothing is ever sent to it.
        openMediaCallback = cb;
        if (isNull(param)) {
            return;
        }
        mediaStyle = MDJsonUtil.fromJson(param, MediaStyle.class);
        // Camera with style 2 asks for storage plus recording permission. Every other combination
        // asks only for storage.
        initPermison(mediaStyle.isCamera() && mediaStyle.getMediaStyle() == 2 ? audioPermission : albumPermission, new IPermission() {
            @Override
            public void onPermissionGranted() {
                // The receiver is registered only after permission is granted, so a denied request
                // leaves nothing registered.
                init();

                int maxSelectNum;
                // Maps the requested count. 0 or 1 gives single mode with a max of 2. 2 to 10 is
                // kept as is. Anything above 10 is clamped to 10. Example: selectNum 15 gives
                // maxSelectNum 10, selection mode 2 and cropping off.
                if (mediaStyle.getSelectNum() < 2) {
                    maxSelectNum = 2;
                } else if (mediaStyle.getSelectNum() > 1 && mediaStyle.getSelectNum() < 11) {
                    maxSelectNum = mediaStyle.getSelectNum();
                    // This setCrop(false) changes the shared mediaStyle. The receiver reads it
                    // later, so multi-select results never report cut paths.
                    mediaStyle.setCrop(false);
                } else {
                    //多选时最多10个，不允许裁剪
                    maxSelectNum = 10;
                    mediaStyle.setCrop(false);
                }

                // Only the exact, case-sensitive value "png" selects ".png". Anything else, for
                // example "PNG", keeps ".JPEG".
                String imgFormat = ".JPEG";
                if (mediaStyle.getImageFormat().equals("png")) {
                    imgFormat = ".png";
                }

                // Both branches set the same options, except that the gallery also sets four
                // columns. mContext is cast to Activity, so this module must be built with an
                // Activity context. Results are read only in MyBroadcastReceiver; request code 188
                // is not examined by onActivityResult here, which just delegates to the
                // superclass.
                if (mediaStyle.isCamera()) {
                    PictureSelector.create((Activity) mContext)
                            .openCamera(mediaStyle.getMediaStyle())
                            .theme(MDResourcesUtil.getResStyleID("picture.default.style"))
                            .maxSelectNum(maxSelectNum)// 最大图片选择数量
                            .minSelectNum(1)// 最小选择数量
                            .selectionMode(mediaStyle.getSelectNum() < 2 ? 1 : 2) // 1单选 2多选
                            .previewImage(true)// 是否可预览图片
                            .previewVideo(true)// 是否可预览视频
                            .isCamera(mediaStyle.isShowMedia())// 是否显示拍照按钮
                            .isZoomAnim(true)// 图片列表点击 缩放效果
                            .imageFormat(imgFormat)// 拍照保存图片格式后缀
                            .enableCrop(mediaStyle.isCrop())// 是否裁剪
                            .compress(mediaStyle.isCompress())// 是否压缩
                            .synOrAsy(true)//同步false或异步true 压缩
                            .glideOverride(160, 160)// glide 加载宽高
                            .withAspectRatio(1, 1)// 裁剪比例
                            .hideBottomControls(true)// 是否隐藏uCrop工具栏
                            .isGif(mediaStyle.isGif())// 是否显示gif图片
                            .freeStyleCropEnabled(false)// 裁剪框是否可拖拽
                            .circleDimmedLayer(false)// 是否圆形裁剪
                            .showCropFrame(true)// 是否显示裁剪矩形边框
                            .showCropGrid(true)// 是否显示裁剪矩形网格
                            .openClickSound(false)// 是否开启点击声音
                            .minimumCompressSize(100)// 小于100kb的图片不压缩
                            .recordVideoSecond(mediaStyle.getVideoTime())//录制视频秒数
                            .forResult(188);//结果回调onActivityResult code

                } else {

                    PictureSelector.create((Activity) mContext)
                            .openGallery(mediaStyle.getMediaStyle())
                            .theme(MDResourcesUtil.getResStyleID("picture.default.style"))
                            .maxSelectNum(maxSelectNum)// 最大图片选择数量
                            .minSelectNum(1)// 最小选择数量
                            .imageSpanCount(4)// 每行显示个数
                            .selectionMode(mediaStyle.getSelectNum() < 2 ? 1 : 2) // 1单选 2多选
                            .previewImage(true)// 是否可预览图片
                            .previewVideo(true)// 是否可预览视频
                            .isCamera(mediaStyle.isShowMedia())// 是否显示拍照按钮
                            .isZoomAnim(true)// 图片列表点击 缩放效果
                            .imageFormat(imgFormat)// 拍照保存图片格式后缀
                            .enableCrop(mediaStyle.isCrop())// 是否裁剪
                            .compress(mediaStyle.isCompress())// 是否压缩
                            .synOrAsy(true)//同步false或异步true 压缩
                            .glideOverride(160, 160)// glide 加载宽高
                            .withAspectRatio(1, 1)// 裁剪比例
                            .hideBottomControls(true)// 是否隐藏uCrop工具栏
                            .isGif(mediaStyle.isGif())// 是否显示gif图片
                            .freeStyleCropEnabled(false)// 裁剪框是否可拖拽
                            .circleDimmedLayer(false)// 是否圆形裁剪
                            .showCropFrame(true)// 是否显示裁剪矩形边框
                            .showCropGrid(true)// 是否显示裁剪矩形网格
                            .openClickSound(false)// 是否开启点击声音
                            .minimumCompressSize(100)// 小于100kb的图片不压缩
                            .recordVideoSecond(mediaStyle.getVideoTime())//录制视频秒数
                            .forResult(188);//结果回调onActivityResult code
                }
            }
        });
    }

    /**
     * 获取本地文件base64
     */
    private String getPathBase64(String fileUri) {
        // Returns null when base64 output is off, when the path is null, or when no file exists at
        // it. The receiver puts that value straight into its base64 array.
        if (mediaStyle.isGetPathBase64()) {
            if (fileUri != null) {
                File file = new File(fileUri);
                if (file.exists()) {
                    return MDImageUtil.encodeImageTo64(file);
                }
            }
        }
        return null;
    }


    /**
     * Handles one picker result per registration by unregistering before doing anything else.
     */
    public class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mBroadcastReceiver != null) {
                mContext.unregisterReceiver(mBroadcastReceiver);
                mBroadcastReceiver = null;
            }

            selectList = PictureSelector.obtainMultipleResult(intent);

            resultObj = new JSONObject();
            try {
                resultObj.put("status", true);

                JSONArray mediaPathArray = new JSONArray();
                JSONArray mediaPathBase64Array = new JSONArray();

                // For style 2 only original paths are reported and the base64 array stays empty.
                // It is still added as an empty array when isGetPathBase64 is true.
                if (mediaStyle.getMediaStyle() == 2) {
                    for (LocalMedia media : selectList) {
                        mediaPathArray.put(media.getPath());
                    }
                } else {
                    // Chooses which LocalMedia path to report. Crop with compress uses the
                    // compressed path, crop alone uses the cut path, compress alone uses the
                    // compressed path, and otherwise the original path is used. Example: crop true
                    // and compress false gives getCutPath for every item.
                    if (mediaStyle.isCrop() && mediaStyle.isCompress()) {//裁剪并压缩
                        for (LocalMedia media : selectList) {
                            mediaPathArray.put(media.getCompressPath());
                            mediaPathBase64Array.put(getPathBase64(media.getCompressPath()));
                        }
                    } else if (mediaStyle.isCrop()) {//裁剪
                        for (LocalMedia media : selectList) {
                            mediaPathArray.put(media.getCutPath());
                            mediaPathBase64Array.put(getPathBase64(media.getCutPath()));
                        }
                    } else if (mediaStyle.isCompress()) {//压缩
                        for (LocalMedia media : selectList) {
                            mediaPathArray.put(media.getCompressPath());
                            mediaPathBase64Array.put(getPathBase64(media.getCompressPath()));
                        }
                    } else {
                        for (LocalMedia media : selectList) {
                            mediaPathArray.put(media.getPath());
                            mediaPathBase64Array.put(getPathBase64(media.getPath()));
                        }
                    }
                }

                resultObj.put("mediaPath", mediaPathArray);
                // The base64 key appears in the result only when it was requested.
                if (mediaStyle.isGetPathBase64()) {
                    resultObj.put("mediaPathBase64", mediaPathBase64Array);
                }
                // Delivered on the main thread, unlike the compress results, which go to
                // excuteCallback directly.
                handleCallbackOnUi(resultObj.toString(), openMediaCallback);
            } catch (JSONException e) {
                // If building the JSON fails, the error is only logged and the stored callback is
                // never answered.
                e.printStackTrace();
            }
        }
    }

    /**
     * 图片压缩
     */
    public void compress(String param, final String cb) {
        // Reads the fields with opt* calls: missing numbers become 0, a missing path becomes an
        // empty string, and missing booleans become false. If param is not valid JSON, the error
        // is only logged and no callback is sent.
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(param);
            String path = jsonObject.optString("path");
            int maxDataSize = jsonObject.optInt("maxDataSize");
            int height = jsonObject.optInt("height");
            int width = jsonObject.optInt("width");
            boolean isCrop = jsonObject.optBoolean("isCrop");
            final boolean isGetPathBase64 = jsonObject.optBoolean("isGetPathBase64");

            // A missing or non-positive limit defaults to 500, which is passed to Luban's
            // setMaxSize.
            if (maxDataSize <= 0) {
                maxDataSize = 500;
            }

            String defSdCard = Environment.getExternalStorageDirectory()
                    .getAbsolutePath();
            if (path.startsWith("fs://") || path.startsWith("wgt://")) {
                path = MDModlueUtil.getRealFilePath(path, mContext.getApplicationContext());
            } else if (!path.startsWith("/storage/emulated/0/")) {
                path = defSdCard;
            }

            final File file = new File(path);

            //原文件拷贝到缓存目录
            String imgCompressPath = mContext.getCacheDir().getPath() + File.separator + "img_compress";
            // Crop and compression work on a copy kept in cache/img_compress under the source
            // file's name, so the source file is left untouched. An earlier copy with the same
            // name is replaced.
            File imgCompressDir = new File(imgCompressPath);
            if (!imgCompressDir.exists()) {
                imgCompressDir.mkdirs();
            }
            String path2 = imgCompressPath + File.separator + file.getName();
            File file2 = new File(path2);
            // A false result means the source could not be opened or the copy could not be
            // written. It is reported as a FileNotFoundException carrying the source path.
            if (!writeFileFromIS(file2, file, false)) {
                onCompressFail(new FileNotFoundException(file.getPath()), cb);
                return;
            }

            //压缩插件回调
            OnCompressListener listener = new OnCompressListener() {
                @Override
                public void onSuccess(File file) {
                    onCompressSuccess(file, isGetPathBase64, cb);
                }

                @Override
                public void onError(Throwable e) {
                    onCompressFail(e, cb);
                }

                @Override
                public void onStart() {
                }
            };

            // Size limits apply only when both dimensions are positive. Otherwise only the data
            // size and gear 4 are passed, and isCrop is ignored.
            if (height > 0 && width > 0) {
                if (isCrop) {
                    //居中裁剪后覆盖缓存文件
                    Bitmap bitmap = cropImg(file2, width, height);
                    // The cropped bitmap replaces the cached copy as a JPEG at quality 90,
                    // whatever the source format was. Write errors are only logged, and Luban
                    // still runs on whatever file2 then holds.
                    try {
                        file2.delete();
                        FileOutputStream stream = new FileOutputStream(file2);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                        stream.flush();
                        stream.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                Luban.compress(mContext, file2)
                        .setMaxSize(maxDataSize)
                        .setMaxHeight(height)
                        .setMaxWidth(width)
                        .putGear(4)
                        .launch(listener);
            } else {
                Luban.compress(mContext, file2)
                        .setMaxSize(maxDataSize)
                        .putGear(4)
                        .launch(listener);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Failure payload with status 0 and the exception text. It is passed as the error argument,
     * with null data.
     */
    private void onCompressFail(Throwable e, String cb) {
        JSONObject resultObj = new JSONObject();
        try {
            resultObj.put("status", 0);
            resultObj.put("msg", e.toString());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        excuteCallback(cb, null, resultObj.toString());
    }

    /**
     * The whole compressed file is encoded even when base64 was not requested; it is attached only
     * when isGetPathBase64 is true.
     */
    private void onCompressSuccess(File file, boolean isGetPathBase64, String cb) {
        String fileBase64 = MDImageUtil.encodeImageTo64(file);
        // 压缩成功后调用，返回压缩后的图片文件
        JSONObject resultObj = new JSONObject();
        try {
            resultObj.put("status", 1);
            resultObj.put("mediaPath", file.getAbsolutePath());
            if (isGetPathBase64) {
                resultObj.put("mediaPathBase64", fileBase64);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The success JSON goes in the data slot, with a null error.
        excuteCallback(cb, resultObj.toString(), null);

    }

    /**
     * 截取图片
     */
    public Bitmap cropImg(File file, int width, int height) {
        // Centre crop: each offset is half the surplus, and a target larger than the bitmap is
        // clamped to the bitmap's size. Example: a 1000x600 bitmap with a 400x800 target gives
        // x=(1000-400)/2=300, y=0 and height clamped to 600, so a 400x600 region is taken from
        // (300,0).
        Bitmap bmp = BitmapFactory.decodeFile(file.getPath());
        int bmpWidth = bmp.getWidth();
        int bmpHeight = bmp.getHeight();

        int x = 0;
        int y = 0;
        if (bmpWidth > width) {
            x = (bmpWidth - width) / 2;
        } else {
            width = bmpWidth;
        }

        if (bmpHeight > height) {
            y = (bmpHeight - height) / 2;
        } else {
            height = bmpHeight;
        }

        return Bitmap.createBitmap(bmp, x, y, width, height);
    }


    /**
     * Copies srcFile byte for byte into file. Because the target is always deleted and recreated
     * first, the append flag writes into an empty file either way.
     */
    public static boolean writeFileFromIS(final File file,
                                          final File srcFile,
                                          final boolean append) {
        InputStream is = null;
        OutputStream os = null;
        // If the source cannot be opened, the error is only logged and the target is still
        // recreated, so the method returns false leaving an empty target file behind.
        try {
            is = new FileInputStream(srcFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (file.exists()) {
            file.delete();
        }
        try {
            // An existing name after the delete makes createNewFile return false. An IOException
            // here is only logged, and the copy is still attempted below.
            if (!file.createNewFile()) return false;
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            if (is == null) return false;
            os = new BufferedOutputStream(new FileOutputStream(file, append));
            byte data[] = new byte[sBufferSize];
            // Each read takes up to sBufferSize bytes and writes exactly the count read, stopping
            // when read returns -1 at end of stream.
            for (int len; (len = is.read(data, 0, sBufferSize)) != -1; ) {
                os.write(data, 0, len);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (is != null) is.close();
                if (os != null) os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void clean() {
        super.clean();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Logs a message and returns true for an empty param, so callers can return early.
     */
    private boolean isNull(String param) {
        if (MDTextUtil.isEmpty(param)) {
            MDModlueUtil.log("参数不能为空！");
            return true;
        }
        return false;
    }

    /**
     * Replaces the shared resultObj with a status, code and msg object and returns its text.
     */
    private String getJsonObj(boolean status, int code, String msg) {
        resultObj = new JSONObject();
        try {
            resultObj.put("status", status);
            resultObj.put("code", code);
            resultObj.put("msg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultObj.toString();
    }

    /**
     * Both helpers wrap the text as data with a null error. This one runs the callback directly,
     * while handleCallbackOnUi posts it to the main thread.
     */
    public void handleCallback(String text, String callbackID) {
        CallbackInfo info = new CallbackInfo();
        info.callbackId = callbackID;
        info.data = text;
        info.error = null;
        excuteCallback(info);
    }

    public void handleCallbackOnUi(String text, String callbackID) {
        CallbackInfo info = new CallbackInfo();
        info.callbackId = callbackID;
        info.data = text;
        info.error = null;
        excuteCallbackOnMainThread(info);
    }
}
