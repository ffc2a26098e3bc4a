/*
 * Posts and cancels local notifications described by a JSON string, through one process-wide
 * instance. getInstance creates that instance on its first call, and the constructor registers the
 * channel once on Android O and later, so send never posts to a missing channel. send parses the
 * params, picks an id, builds a tap intent back to the calling activity and returns the id, which
 * the caller can later pass to cancel.
 */
package com.pelronor;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pelronor.hybird.md.engine.util.MDConstants;

/**
 * Local notifications of the pages: {id, title, content, extra}. A tap opens the activity that
 * sent it with the action com.pelronor.sendLocalNotification and the extra, which reaches the
 * pages as the notifyclicked event.
 */
public class LocalNotificationManager {
    private static final String CHANNEL = "md_local";
    private static LocalNotificationManager instance;
    private final NotificationManager manager;
    /**
     * Counter for notifications posted without an id; it starts at 1, so an automatic id is never
     * 0, which cancel reads as clearing all.
     */
    private int nextId = 1;

    private LocalNotificationManager(Context context) {
        // The service comes from the application context, and the context passed in is not stored.
        manager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "通知", NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /**
     * The context matters only on the first call; later calls return the existing instance
     * whatever context they pass.
     */
    public static synchronized LocalNotificationManager getInstance(Context context) {
        if (instance == null) {
            instance = new LocalNotificationManager(context);
        }
        return instance;
    }

    /**
     * Posts the notification and returns its id (the given one, else a new one).
     */
    public int send(String params, Context context) {
        JSONObject json = JSON.parseObject(params);
        // A given id replaces an earlier notification with the same id: {"id":5} sent twice shows
        // one notification, while params without an id take 1, 2, 3 in turn.
        int id = json.containsKey("id") ? json.getIntValue("id") : nextId++;
        // The tap reopens the class of the context passed in, so that context should be the
        // activity that sent the notification.
        Intent intent = new Intent(context, context.getClass());
        intent.setAction(MDConstants.ACTON_SENDLOACALNOTIFICATION);
        intent.putExtra("extra", json.getString("extra"));
        // With SINGLE_TOP, a running instance already on top receives the tap through onNewIntent
        // instead of a new copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The notification id is the request code, so each id keeps its own PendingIntent and
        // FLAG_UPDATE_CURRENT refreshes only that notification's extra.
        PendingIntent tap = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Falls back to a system icon when the app has none, because a notification needs a small
        // icon.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon : android.R.drawable.ic_dialog_info)
                .setContentTitle(json.getString("title"))
                .setContentText(json.getString("content"))
                .setContentIntent(tap)
                .setAutoCancel(true);
        manager.notify(id, builder.build());
        return id;
    }

    /**
     * Id 0 removes all of them.
     */
    public void cancel(int id) {
        // 0 never comes from the automatic counter, so it serves to clear every notification of
        // this app.
        if (id == 0) {
            manager.cancelAll();
        } else {
            manager.cancel(id);
        }
    }
}
