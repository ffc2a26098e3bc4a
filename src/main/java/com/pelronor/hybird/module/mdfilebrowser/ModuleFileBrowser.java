/*
 * Bridges a web page to a native file browser: open checks storage permissions, turns an optional
 * "path" option into a local directory and starts FileBrowser with request code 2000.
 * onActivityResult then wraps the chosen result as JSON {"url": ...} and sends it to the callback
 * id saved by open. A result with request code 100 is instead resolved from its content URI
 * through MediaStore. Both results use one callback id field, so open must run before a result
 * arrives.
 */
package com.pelronor.hybird.module.mdfilebrowser;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.pelronor.hybird.md.engine.bridge.IPermission;
import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.util.PermissionUtils;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ModuleFileBrowser extends MDModule {

    /**
     * Set by open and read in onActivityResult; each open call replaces it, so any result goes to
     * the most recent caller.
     */
    private String callbackId;

    public ModuleFileBrowser(Context context, MDWebview view) {
        super(context, view);
    }

    public void clsoe(String options, String callbackId) {

    }

    /**
     * Asks for write and read external storage together; the given listener runs only when both
     * are granted, while a denial shows a storage-permission dialog and never calls the listener.
     */
    public void initPermison(final IPermission permission) {
        setPermiss(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, new PermissionUtils.OnPermissionListener() {
            @Override
            public void onPermissionGranted() {
                permission.onPermissionGranted();
            }

            @Override
            public void onPermissionDenied(String[] deniedPermissions) {
                showPermissionDialog("存储权限", "");
            }
        });
    }


    /**
     * 打开文件浏览器
     *
     * @param options
     * @param callbackId
     */
    public void open(final String options, final String callbackId) {
        initPermison(new IPermission() {
            @Override
            public void onPermissionGranted() {
                ModuleFileBrowser.this.callbackId = callbackId;
                // Start directory used when options are empty, have no path, or give a path with
                // an unsupported prefix.
                String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                if (!MDTextUtil.isEmpty(options)) {
                    Map optionsObj = MDGsonUtil.jsonToMap(options);
                    String url = (String) optionsObj.get("path");
                    if (!TextUtils.isEmpty(url)) {
                        if (url.startsWith("fs://") || url.startsWith("wgt://")) {
                            path = MDModlueUtil.getRealFilePath(url, mContext);
                        } else if (url.startsWith("/storage/emulated/0/")) {
                            path = url;
                        }
                        //如果获取到的path指向的路径不存在，则路径指向设备根目录
                        File file = new File(path);
                        if (!file.exists()) {
                            path = "/storage/emulated/0/";
                        }
                        //如果path最后一个字符是"/",则去掉最后一个字符
                        if (path.length() - 1 == path.lastIndexOf(File.separator)) {
                            path = path.substring(0, path.lastIndexOf(File.separator));
                        }
                    }
                }
                Intent intent = new Intent(mContext, FileBrowser.class);
                intent.putExtra("path", path);
                startActivityForResult(intent, 2000);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null data Intent sends no callback for either request code, so the web side gets no
        // reply in that case.
        if (data != null) {
            if (requestCode == 2000) {
                // The callback JSON carries whatever FileBrowser put under the resultPath extra.
                String resultPath = data.getStringExtra("resultPath");
                Map map = new HashMap();
                map.put("url", resultPath);
                CallbackInfo callbackInfo = new CallbackInfo();
                callbackInfo.callbackId = callbackId;
                callbackInfo.data = MDGsonUtil.getInstance().toJson(map);
                excuteCallback(callbackInfo);
            } else if (requestCode == 100) {
                Uri uri = data.getData();
                // Prefers the MediaStore file path; when that lookup gives null or an empty
                // string, the raw path of the URI is sent instead.
                String pathFromContentUri = getFilePathFromContentUri(uri, mContext.getContentResolver());
                String path=MDTextUtil.isEmpty(pathFromContentUri)?uri.getPath().toString():pathFromContentUri;
                Map map = new HashMap();
                map.put("url", path);
                CallbackInfo callbackInfo = new CallbackInfo();
                callbackInfo.callbackId = callbackId;
                callbackInfo.data = MDGsonUtil.getInstance().toJson(map);
                excuteCallback(callbackInfo);
            }
        }
    }

    /**
     * Reads the MediaStore DATA column for the URI; returns null when the provider gives no
     * cursor, the column is missing or there are no rows, otherwise the first row's value.
     */
    public static String getFilePathFromContentUri(Uri selectedVideoUri,
                                                   ContentResolver contentResolver) {
        String filePath;
        String[] filePathColumn = {MediaStore.MediaColumns.DATA};

        Cursor cursor = contentResolver.query(selectedVideoUri, filePathColumn, null, null, null);
        // 无法查询时返回null，由调用方改用uri路径
        if (cursor == null) {
            return null;
        }
        // The moveToFirst result is not checked; the row count test below keeps an empty cursor
        // from being read.
        cursor.moveToFirst();

        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
        filePath = columnIndex < 0 || cursor.getCount() == 0 ? null : cursor.getString(columnIndex);
        cursor.close();
        return filePath;
    }
}
