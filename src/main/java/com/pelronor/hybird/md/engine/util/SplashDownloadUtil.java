/*
 * Downloads the splash images on a background thread, then publishes the result through
 * MDConstants: splashDrawable gets the first image whose date range holds today, and
 * splashEntities is replaced with the given list. The callback runs on that background thread
 * after both are set, and reports false if any download failed.
 */
package com.pelronor.hybird.md.engine.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.pelronor.Md5Utils;
import com.pelronor.hybird.md.engine.entity.SplashEntity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 下载闪屏图片到 files/splashimg，文件名为图片地址的 md5；已下载的不再下载。
 * 下载后闪屏显示 startTime–endTime（yyyy-MM-dd，空为不限）包含今天的那张图片
 */
public class SplashDownloadUtil {

    public interface DownloadResultCallback {
        void onResult(boolean success);
    }

    public static void downloadSplashImg(final Context context, final List<SplashEntity> splashes,
                                         final DownloadResultCallback callback) throws NoSuchAlgorithmException {
        // Obtained before the thread starts, so an unavailable MD5 reaches the caller as the
        // declared exception; the instance is then used only on the worker thread.
        final MessageDigest md5 = MessageDigest.getInstance("MD5");
        new Thread(new Runnable() {
            @Override
            public void run() {
                File dir = MDFileUtil.getSplashPath(context);
                // The mkdirs result is ignored; a directory that cannot be created shows up as
                // failed downloads.
                dir.mkdirs();
                boolean success = true;
                // Locale.US keeps the digits ASCII, so string comparison with the entity dates
                // works.
                String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
                Drawable drawable = null;
                for (SplashEntity splash : splashes) {
                    // digest resets the MessageDigest, so one instance can hash each URL in turn;
                    // getBytes uses the platform charset.
                    File file = new File(dir, Md5Utils.toHex(md5.digest(splash.url.getBytes())));
                    // An existing file is reused without checking; a failed download marks the
                    // whole run unsuccessful, but the loop goes on with the remaining entries.
                    if (!file.exists() && !download(splash.url, file)) {
                        success = false;
                    } else if (drawable == null && holdsToday(splash, today)) {
                        drawable = Drawable.createFromPath(file.getPath());
                    }
                }
                MDConstants.splashDrawable = drawable;
                MDConstants.splashEntities.clear();
                MDConstants.splashEntities.addAll(splashes);
                callback.onResult(success);
            }
        }).start();
    }

    private static boolean holdsToday(SplashEntity splash, String today) {
        // Fixed-width yyyy-MM-dd text sorts in date order, so compareTo works as a date
        // comparison; a null bound leaves that side open.
        return (splash.startTime == null || splash.startTime.compareTo(today) <= 0 || splash.startTime.startsWith(today))
                && (splash.endTime == null || splash.endTime.compareTo(today) >= 0);
    }

    private static boolean download(String url, File file) {
        // Data goes to a .part file and is renamed only after the whole body is read, so an
        // interrupted download never leaves a file at the final name, which a later run would take
        // as complete.
        File part = new File(file.getPath() + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // getInputStream throws for HTTP error statuses, which lands in the catch below.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                connection.disconnect();
            }
            // A failed rename is reported as a failed download.
            return part.renameTo(file);
        } catch (IOException e) {
            // The partial file is removed on any IO error.
            part.delete();
            return false;
        }
    }
}
