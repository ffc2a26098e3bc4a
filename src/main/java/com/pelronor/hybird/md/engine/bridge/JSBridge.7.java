package com.pelronor.hybird.md.engine.bridge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.LocationManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.blankj.utilcode.util.ActivityUtils;
import com.alibaba.fastjson.JSON;
import com.pelronor.NativeMethodDispatcher;
import com.pelronor.ReceiverEntry;
import com.pelronor.EngineManager;
import com.pelronor.hybird.md.engine.context.MDApplication;
import com.pelronor.hybird.md.engine.entity.WindowAnimation;
import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.ui.mob.MobActivity;
import com.pelronor.hybird.md.engine.ui.mob.lunch.widget.WidgetParams;
import com.pelronor.hybird.md.engine.util.BadgeUtil;
import com.pelronor.hybird.md.engine.util.MDBrightnessUtil;
import com.pelronor.hybird.md.engine.util.MDConstants;
import com.pelronor.hybird.md.engine.util.MDFileUtil;
import com.pelronor.hybird.md.engine.util.MDImageUtil;
import com.pelronor.hybird.md.engine.util.MDJsonUtil;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.util.StatusBarUtils;
import com.pelronor.immersionbar.ImmersionUtils;
import com.pelronor.mdmodule.R;
import com.pelronor.microapplication.MicroApplication;
import com.pelronor.microapplication.entity.UnZipResult;
import com.pelronor.microapplication.utils.DefaultZip;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class JSBridge extends MDModule implements INativieMethod {
    private static final int REQUEST_CODE = 103;
    LocationManager locationManager;
    Criteria criteria;

    /**
     * 拷贝文件
     *
     * @param sourceFile
     * @param targetFile
     */
    private void copyFile(File sourceFile, File targetFile) {
        // A null or missing source leaves the target untouched. Otherwise the target is
        // overwritten in 4 KB chunks; on a read or write error the target may be left partly
        // written.
        if (null == sourceFile || !sourceFile.exists()) {
            return;
        }
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;

        try {
            inputStream = new FileInputStream(sourceFile);
            outputStream = new FileOutputStream(targetFile);
            byte[] buffer = new byte[1024 * 4];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception e) {
            }
        }
    }

    public void getAppIcon(String params, String cbId) {
        // Each call overwrites the same appIcon.png under the app's sdcard directory, compressed
        // at quality 80, and that fixed path is what gets reported.
        String appIconPath = MDFileUtil.getAppSdcardPath() + File.separator + "appIcon.png";
        File f = new File(appIconPath);
        try {
            ApplicationInfo applicationInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), 0);
            Drawable drawable = applicationInfo.loadIcon(mContext.getPackageManager());
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            MDImageUtil.saveCompressBitmap(bitmap, f, 80);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        JSONObject res = new JSONObject();
        try {
            res.put("url", appIconPath);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        excuteCallback(cbId, res.toString(), null);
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
            // Only a receiver built with restart set reacts. The startnew receiver is unregistered
            // and dropped from the map before reopening, so later broadcasts of that action no
            // longer reach it.
            if (restart) {
                LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext.getApplicationContext());
                if (((MDMainActivity) mContext).broadcastReceiverMap.containsKey("com.pelronor.micro.startnew")) {
                    broadcastManager.unregisterReceiver(((MDMainActivity) mContext).broadcastReceiverMap.get("com.pelronor.micro.startnew").getReceiver());
                    ((MDMainActivity) mContext).broadcastReceiverMap.remove("com.pelronor.micro.startnew");
                }
                openMApp(appId, appParams);
            }
        }
    }
}
