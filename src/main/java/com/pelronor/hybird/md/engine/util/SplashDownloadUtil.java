package com.pelronor.hybird.md.engine.util;

import android.content.Context;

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
import java.util.List;

/**
 * 下载闪屏图片到 files/splashimg，文件名为图片地址的 md5；已下载的不再下载
 */
public class SplashDownloadUtil {

    public interface DownloadResultCallback {
        void onResult(boolean success);
    }

    public static void downloadSplashImg(final Context context, final List<SplashEntity> splashes,
                                         final DownloadResultCallback callback) throws NoSuchAlgorithmException {
        final MessageDigest md5 = MessageDigest.getInstance("MD5");
        new Thread(new Runnable() {
            @Override
            public void run() {
                File dir = MDFileUtil.getSplashPath(context);
                dir.mkdirs();
                boolean success = true;
                for (SplashEntity splash : splashes) {
                    File file = new File(dir, Md5Utils.toHex(md5.digest(splash.url.getBytes())));
                    if (!file.exists() && !download(splash.url, file)) {
                        success = false;
                    }
                }
                MDConstants.splashEntities.clear();
                MDConstants.splashEntities.addAll(splashes);
                callback.onResult(success);
            }
        }).start();
    }

    private static boolean download(String url, File file) {
        File part = new File(file.getPath() + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                connection.disconnect();
            }
            return part.renameTo(file);
        } catch (IOException e) {
            part.delete();
            return false;
        }
    }
}
