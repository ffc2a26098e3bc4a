package com.pelronor.hybird.md.engine.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelronor.hybird.md.engine.util.MDConstants;

/**
 * 启动页：首个页面加载完成（或页面调用 md.removeLaunchView）时关闭，并通知闪屏结束
 */
public class SplashActivity extends Activity {

    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Drawable splash = MDConstants.splashDrawable;
        if (splash != null) {
            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setImageDrawable(splash);
            setContentView(image);
        } else {
            TextView name = new TextView(this);
            name.setGravity(Gravity.CENTER);
            name.setTextSize(24);
            name.setText(getApplicationInfo().loadLabel(getPackageManager()));
            setContentView(name);
        }
        IntentFilter filter = new IntentFilter(MDConstants.ACTION_HTML_LOAD_FINISH);
        filter.addAction(MDConstants.ACTION_MANUAL_CLOSE);
        LocalBroadcastManager.getInstance(this).registerReceiver(closeReceiver, filter);
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(MDConstants.ACTION_SPLASH_FINISH));
        super.onDestroy();
    }
}
