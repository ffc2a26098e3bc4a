/*
 * One instance per Application ties the checking, downloading, verifying and unpacking of packages
 * into one update flow. openFE and openMainFE report the local version, then post it to the update
 * url on a worker thread. When the server offers a package, the caller passes it to
 * startDownloadPackage or startDownloadMainPackage. These fetch the zip, check its md5 and
 * signature, and unpack it into its version folder. All blocking work runs on a cached thread
 * pool, and every callback is posted to the main looper. A shared set of paused urls lets
 * pauseDownload stop a running fetch from another thread.
 */
package com.pelronor.microapplication;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.lzy.okgo.model.Progress;
import com.pelronor.Md5Utils;
import com.pelronor.hybird.md.engine.util.MDFileUtil;
import com.pelronor.microapplication.entity.CheckResourceResult;
import com.pelronor.microapplication.entity.MicResource;
import com.pelronor.microapplication.entity.UnZipResult;
import com.pelronor.microapplication.utils.DefaultZip;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Installs, checks and updates web packages: the main widget under files/widget_main/&lt;version&gt;
 * and each micro-app under files/swgt/&lt;appId&gt;/&lt;version&gt;, each holding widget/config.json.
 * Versions are whole numbers. A package is checked against its md5 and, when a public key is set,
 * against its SHA256withRSA signature (Base64; beside a bundled zip in &lt;zip&gt;.sign). The server
 * answers {code, msg, data}: code 0 with a package in data when a newer one exists, 1 when the
 * installed one is the newest. Callbacks arrive on the main thread.
 */
public class MicroApplication {

    /**
     * onResourceRes always comes first with the local state. It is followed by onCheckRes with the
     * offered package, or by onUpdateRes with result 0 when the server says the installed version
     * is the newest and -1 for any other answer or failure. From check, type is always 0 and msg
     * fills both text arguments.
     */
    public interface OpenFECallback {
        void onResourceRes(CheckResourceResult result);

        void onUpdateRes(int result, String msg, int type, String message, String version);

        void onCheckRes(MicResource resource);
    }

    /**
     * onUpdating fires each time the whole percent changes. Then onUpdateRes fires once: 0 on
     * success, -1 on an I/O failure, -2 when md5 or signature fails, -3 when paused, -4 when
     * unpacking fails. type is 1 only on success, and path is always the version folder.
     */
    public interface DownloadCallback {
        void onUpdateRes(int result, String msg, int type, String path, String version);

        void onUpdating(int status, Object progress, int downloadSize);
    }

    /**
     * verify calls onStart first and then exactly one of onSuccess or onFail with code -2.
     */
    public interface ResultCallback {
        void onStart();

        void onUpdating(int progress, Object o);

        void onSuccess();

        void onFail(int code, String msg);
    }

    public interface ZipListener {
        void onZipResponse(UnZipResult result);
    }

    /**
     * The result value of CheckResourceResult when no package is installed.
     */
    public static final int STATUS_NONE = -1;
    /**
     * The name of the default main folder under widget_main. It is also returned in place of a
     * version number when only that folder exists.
     */
    private static final String MAIN_WIDGET = "widget";

    private static MicroApplication instance;
    private final Application application;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * pauseDownload writes this set on the caller's thread and fetch drains it on a worker thread,
     * so it must be concurrent.
     */
    private final Set<String> pausedUrls = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * While this is null, packages are checked by md5 only. Once set, a download whose sign is
     * empty or does not verify fails with -2.
     */
    private String publicKey;

    private MicroApplication(Application application) {
        this.application = application;
    }

    public static synchronized MicroApplication getInstance(Application application) {
        // A call with a different Application replaces the instance, so later callers no longer
        // see the old executor, paused urls or public key.
        if (instance == null || instance.application != application) {
            instance = new MicroApplication(application);
        }
        return instance;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    /**
     * Builds the path only and creates nothing, e.g. appId a1 gives <files>/swgt/a1.
     */
    public String getResourceDir(String appId) {
        return application.getFilesDir().getPath() + "/swgt/" + appId;
    }

    public void deleteResourceDir(String appId) {
        deleteFile(new File(getResourceDir(appId)));
    }

    /**
     * The main widget: the newest installed version folder, else "widget" for the default folder.
     */
    public CheckResourceResult checkMainkResource() {
        File base = mainWidgetBase();
        // A numbered version folder always wins over the default widget folder, even when the
        // default folder also holds config.json.
        String version = newestVersion(base);
        if (version != null) {
            return new CheckResourceResult(0, version);
        }
        if (new File(base, MAIN_WIDGET + "/config.json").isFile()) {
            return new CheckResourceResult(0, MAIN_WIDGET);
        }
        return new CheckResourceResult(STATUS_NONE, null);
    }

    public void openFE(String appId, String shareIdentifier, String token, String url, String channel,
                       String appVersion, OpenFECallback callback) {
        // A null or empty appId falls back to shareIdentifier for the local folder only. Both
        // values are still sent to the server as given.
        String id = appId != null && !appId.isEmpty() ? appId : shareIdentifier;
        String installed = newestVersion(new File(getResourceDir(id)));
        CheckResourceResult local = installed == null
                ? new CheckResourceResult(STATUS_NONE, null) : new CheckResourceResult(0, installed);
        check(local, installed, appId, shareIdentifier, token, url, channel, appVersion, callback);
    }

    public void openMainFE(String appId, String shareIdentifier, String token, String url, String channel,
                           String appVersion, OpenFECallback callback) {
        CheckResourceResult local = checkMainkResource();
        // The default folder has no number to compare, so it is sent like no version at all. post
        // then leaves the null version field out of the form.
        String installed = MAIN_WIDGET.equals(local.getResourceNum()) ? null : local.getResourceNum();
        check(local, installed, appId, shareIdentifier, token, url, channel, appVersion, callback);
    }

    public void startDownloadPackage(MicResource resource, DownloadCallback callback) {
        // Installs under the appletId from the server answer, which can differ from the
        // shareIdentifier that openFE used to look up the local folder.
        download(resource, new File(getResourceDir(resource.getAppletId())), callback);
    }

    public void startDownloadMainPackage(MicResource resource, DownloadCallback callback) {
        download(resource, mainWidgetBase(), callback);
    }

    public void verify(final String key, final String filePath, final ResultCallback callback) {
        // onStart is posted before the work is queued, and the main looper runs posts in order, so
        // it always arrives before the result.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onStart();
            }
        });
        executor.execute(new Runnable() {
            @Override
            public void run() {
                boolean valid;
                try {
                    // The signature is Base64 text in filePath.sign, and trim drops a trailing
                    // newline. A missing sign or zip file throws IOException and counts as
                    // invalid.
                    String sign = new String(readAll(new FileInputStream(filePath + ".sign")), "UTF-8").trim();
                    valid = checkSignature(key, readAll(new FileInputStream(filePath)), sign);
                } catch (IOException e) {
                    valid = false;
                }
                final boolean ok = valid;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ok) {
                            callback.onSuccess();
                        } else {
                            callback.onFail(-2, "签名校验失败");
                        }
                    }
                });
            }
        });
    }

    /**
     * Unpacks the zip into destDir/version.
     */
    public void unzipResourceFile(final String version, final String destDir, final String zipPath, final ZipListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                boolean ok;
                try (InputStream in = new FileInputStream(zipPath)) {
                    // Unlike download, the target folder is not cleared first. Entries overwrite
                    // files of the same name, and older files the zip lacks stay in place.
                    ok = new DefaultZip().unzip(in, destDir + File.separator + version);
                } catch (IOException e) {
                    ok = false;
                }
                // A zip with no file entries also reports -1, because DefaultZip returns false for
                // it.
                final UnZipResult result = ok ? new UnZipResult(0, "ok") : new UnZipResult(-1, "解压失败");
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onZipResponse(result);
                    }
                });
            }
        });
    }

    /**
     * A running download of that url stops and answers -3.
     */
    public void pauseDownload(String downloadUrl) {
        // The url stays in the set until a fetch of it reads its next chunk or a new download of
        // it starts. A pause sent while nothing runs is therefore cleared by the next download
        // call.
        if (downloadUrl != null) {
            pausedUrls.add(downloadUrl);
        }
    }

    /**
     * Children are deleted first because File.delete does not remove a non-empty directory. A
     * missing path lists as null and its delete just returns false, so nothing is thrown.
     */
    public static void deleteFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }

    private File mainWidgetBase() {
        return new File(MDFileUtil.getAppDataPath(), "widget_main");
    }

    private void check(final CheckResourceResult local, final String installed, final String appId,
                       final String shareIdentifier, final String token, final String url, final String channel,
                       final String appVersion, final OpenFECallback callback) {
        // The local state is reported at once, before the network call, so the caller can open an
        // installed version without waiting.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResourceRes(local);
            }
        });
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // LinkedHashMap keeps the form fields in this order. post leaves out null values,
                // such as the version when nothing is installed.
                Map<String, String> params = new LinkedHashMap<>();
                params.put("appId", appId);
                params.put("shareIdentifier", shareIdentifier);
                params.put("token", token);
                params.put("channel", channel);
                params.put("appVersion", appVersion);
                params.put("version", installed);
                try {
                    JSONObject answer = new JSONObject(post(url, params));
                    final String msg = answer.optString("msg");
                    JSONObject data = answer.optJSONObject("data");
                    // Only code 0 together with a data object counts as an offer. Code 0 without
                    // data falls to the else branch and reports -1.
                    if (answer.optInt("code", -1) == 0 && data != null) {
                        final MicResource resource = toResource(data);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onCheckRes(resource);
                            }
                        });
                    } else {
                        // For example, {code:1, data:{version:"7"}} gives result 0 and version 7,
                        // while {code:2} gives -1 and the installed version, which may be null.
                        final int result = answer.optInt("code", -1) == 1 ? 0 : -1;
                        final String version = data != null ? data.optString("version", installed) : installed;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onUpdateRes(result, msg, 0, msg, version);
                            }
                        });
                    }
                } catch (IOException | JSONException e) {
                    // Network errors, non-2xx replies (reading their body throws in
                    // HttpURLConnection) and malformed JSON all end here as -1 with the installed
                    // version.
                    final String msg = "检查更新失败：" + e.getMessage();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onUpdateRes(-1, msg, 0, msg, installed);
                        }
                    });
                }
            }
        });
    }

    private void download(final MicResource resource, final File baseDir, final DownloadCallback callback) {
        final String url = resource.getDownloadUrl();
        // Clears a pause left from earlier so this download is not stopped at its first chunk.
        pausedUrls.remove(url);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String version = resource.getVersion();
                // The zip sits beside the version folders, e.g. <base>/7.zip for version 7.
                File zip = new File(baseDir, version + ".zip");
                int code;
                String msg;
                try {
                    baseDir.mkdirs();
                    // The steps run in this order and the first one that fails sets the code. An
                    // md5 that is null or empty skips the md5 step.
                    if (!fetch(url, zip, callback)) {
                        code = -3;
                        msg = "下载已暂停";
                    } else if (resource.getMd5() != null && !resource.getMd5().isEmpty()
                            && !resource.getMd5().equalsIgnoreCase(Md5Utils.md5OfFile(zip))) {
                        code = -2;
                        msg = "文件校验失败";
                    } else if (publicKey != null && !checkSignature(publicKey, readAll(new FileInputStream(zip)), resource.getSign())) {
                        code = -2;
                        msg = "签名校验失败";
                    } else {
                        File dest = new File(baseDir, version);
                        // Removes an earlier install of the same version so the unpack fills an
                        // empty folder and no stale files survive.
                        deleteFile(dest);
                        boolean ok;
                        try (InputStream in = new FileInputStream(zip)) {
                            ok = new DefaultZip().unzip(in, dest.getPath());
                        }
                        // A failure inside DefaultZip gives -4. Failing to open the zip throws to
                        // the outer catch and gives -1 instead.
                        code = ok ? 0 : -4;
                        msg = ok ? "更新成功" : "解压失败";
                    }
                } catch (IOException e) {
                    code = -1;
                    msg = "下载失败：" + e.getMessage();
                }
                // Runs on every path, including a pause, so a paused download starts again from
                // zero.
                zip.delete();
                final int result = code;
                final String message = msg;
                // Always baseDir/version, whether or not that folder was installed.
                final String path = new File(baseDir, version).getPath();
                final String ver = version;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onUpdateRes(result, message, result == 0 ? 1 : 0, path, ver);
                    }
                });
            }
        });
    }

    /**
     * Downloads url into file, reporting progress; false when paused.
     */
    private boolean fetch(String url, File file, final DownloadCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Any status other than 200 fails the fetch with IOException, which download reports
            // as -1.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            // Is -1 when the server sends no length, so percent then stays 0 and only one progress
            // post is made.
            final long total = connection.getContentLengthLong();
            long current = 0;
            int lastPercent = -1;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // The pause is checked after each read and before writing. remove both tests
                    // and clears the entry, so one pause stops only one fetch. The partly written
                    // file is deleted by download.
                    if (pausedUrls.remove(url)) {
                        return false;
                    }
                    out.write(buffer, 0, n);
                    current += n;
                    // For example, total 200000 after two reads of 8192 gives 16384 * 100 / 200000
                    // = 8. A post goes out only when this value changes, so there are at most 101
                    // posts when the length is known.
                    int percent = total > 0 ? (int) (current * 100 / total) : 0;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        // A new Progress is made for each post because the runnable reads it later
                        // on the main thread while this loop keeps changing its counts.
                        final Progress progress = new Progress();
                        progress.status = Progress.LOADING;
                        progress.currentSize = current;
                        progress.totalSize = total;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onUpdating(Progress.LOADING, progress, (int) progress.currentSize);
                            }
                        });
                    }
                }
            }
            return true;
        } finally {
            // Runs on the pause return and on errors as well.
            connection.disconnect();
        }
    }

    /**
     * Posts the non-null params as a form and returns the answer's text.
     */
    public static String post(String url, Map<String, String> params) throws IOException {
        // For example, {appId: "a b", token: null, channel: "x"} gives appId=a+b&channel=x. The
        // '&' goes only between written pairs, so skipped nulls leave no stray separators.
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            return new String(readAll(connection.getInputStream()), "UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    private static MicResource toResource(JSONObject data) {
        MicResource resource = new MicResource();
        // optString gives an empty string for a missing key. An absent md5 therefore skips the md5
        // check, and an absent sign fails the signature check when a public key is set.
        resource.setAppletId(data.optString("appletId"));
        resource.setVersion(data.optString("version"));
        resource.setDownloadUrl(data.optString("downloadUrl"));
        resource.setSize(data.optLong("size"));
        resource.setMd5(data.optString("md5"));
        resource.setSign(data.optString("sign"));
        // updateMode and loadType default to 1 when absent, and size defaults to 0.
        resource.setUpdateMode(data.optInt("updateMode", 1));
        resource.setLoadType(data.optInt("loadType", 1));
        resource.setContent(data.optString("content"));
        return resource;
    }

    /**
     * The highest whole-number folder name under dir that holds widget/config.json.
     */
    private static String newestVersion(File dir) {
        String newest = null;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                // A folder must be all digits and hold widget/config.json, which leaves out
                // half-unpacked and non-version folders. Names are compared as long, so 10 beats 9
                // even though "9" sorts after "10" as text.
                if (child.getName().matches("\\d+") && new File(child, "widget/config.json").isFile()
                        && (newest == null || Long.parseLong(child.getName()) > Long.parseLong(newest))) {
                    newest = child.getName();
                }
            }
        }
        return newest;
    }

    private static boolean checkSignature(String key, byte[] data, String sign) {
        // A missing key or sign means unverified, and no exception is thrown.
        if (key == null || sign == null || sign.isEmpty()) {
            return false;
        }
        try {
            // key is a Base64 X.509 RSA public key. Bad Base64 raises IllegalArgumentException,
            // and a bad key or signature raises GeneralSecurityException. Both are returned as
            // false.
            PublicKey publicKey = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)));
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(publicKey);
            signature.update(data);
            return signature.verify(Base64.decode(sign, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Always closes the given stream, even on failure, so callers can pass fresh streams inline.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
