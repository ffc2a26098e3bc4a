package com.pelronor.hybird.md.engine.bridge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.widget.DatePicker;
import android.widget.TimePicker;
import com.pelronor.ActionSheet;
import com.pelronor.DialogUtil;
import com.pelronor.HttpCallback;
import com.pelronor.HttpErrorUtil;
import com.pelronor.HttpManager;
import com.pelronor.LocalNotificationManager;
import com.pelronor.RequestParam;
import com.pelronor.RequestPermissionDialog;
import com.pelronor.ScriptUtil;
import com.pelronor.ToastUtil;
import com.pelronor.hybird.md.engine.context.MDApplication;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.entity.MDDownload;
import com.pelronor.hybird.md.engine.entity.MDRequest;
import com.pelronor.hybird.md.engine.entity.UIActionSheetParam;
import com.pelronor.hybird.md.engine.entity.UIAlertParam;
import com.pelronor.hybird.md.engine.entity.UIDatePickerParam;
import com.pelronor.hybird.md.engine.entity.UIPromptParam;
import com.pelronor.hybird.md.engine.entity.UIToastParam;
import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.util.MDBuildConfigUtil;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.util.MDHttpUtil;
import com.pelronor.hybird.md.engine.util.MDJsonUtil;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class JSBridge extends MDModule implements INativieMethod {
    private final static int REQUEST_CODE2 = 103;

    private ProgressDialog progressDialog;
    LocationManager locationManager;
    Criteria criteria;
    LocationListener locationListener;
    public String grantCallbackId;
    private double accuracy;
    private UIActionSheetParam actionSheetParam = null;

    public static final String RESTART_ACTION = "com.pelronor.micro.restart";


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

                LocalBroadcastManager okReceiver = LocalBroadcastManager.getInstance(mContext.getApplicationContext());

                if (((MDMainActivity) mContext).broadcastReceiverMap.containsKey("com.pelronor.micro.startnew")) {
                    okReceiver.unregisterReceiver(((MDMainActivity) mContext).broadcastReceiverMap.get("com.pelronor.micro.startnew").getReceiver());
                    ((MDMainActivity) mContext).broadcastReceiverMap.remove("com.pelronor.micro.startnew");
                }
                openMApp(appId, appParams);

            }

        }
    }



    class ActionKind {
        public final static int TYPE_1 = 1;
        public final static int TYPE_2 = 2;
        public final static int TYPE_3 = 3;
        public final static int TYPE_4 = 4;
        public final static int TYPE_5 = 5;
        public final static int TYPE_6 = 6;

        String name;
        int code;

        public ActionKind(String name, int code) {
            this.name = name;
            this.code = code;
        }
    }

}
