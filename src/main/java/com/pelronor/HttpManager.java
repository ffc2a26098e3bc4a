/*
 * Runs each request on a cached thread pool and reports to the HttpCallback through a main-thread
 * Handler. Each request becomes a Call, registered under its tag before the work is queued. open
 * stores the live connection in the Call so cancel can disconnect it from another thread, and each
 * posted callback checks the Call's cancelled flag on the main thread before running. request
 * builds the URL, writes a body for POST and PUT, streams the answer through copy for progress,
 * then calls succeed or fail. download streams into a temporary file instead, and unregister drops
 * the Call whenever the worker ends.
 */
package com.pelronor;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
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
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * HTTP requests of the pages over HttpURLConnection. A request is known by its tag, by which it can
 * be cancelled; a cancelled request answers nothing. Callbacks arrive on the main thread. A status
 * outside 2xx, or no answer at all (code -1), is a failure.
 */
public class HttpManager {
    /**
     * Used for both the connect and read timeouts when a caller passes zero or less, and always
     * for downloads.
     */
    private static final int DEFAULT_TIMEOUT = 30000;
    /**
     * Created lazily under the class lock in getInstance, so all callers share one pool, handler
     * and tag map.
     */
    private static HttpManager instance;

    /**
     * A cached pool starts a new thread whenever none is idle, so requests run side by side
     * instead of queueing.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Maps a tag to its running Calls; several requests may share a tag, and one cancel stops them
     * all. Every access synchronizes on the map itself.
     */
    private final Map<String, List<Call>> calls = new HashMap<>();

    /** A running request: its connection and whether it was cancelled. */
    private static class Call {
        /**
         * Written by open on the worker thread and read by cancel on another thread, hence
         * volatile.
         */
        volatile HttpURLConnection connection;
        /**
         * Set by cancel, then read by copy's loop on the worker and by post's wrapper on the main
         * thread.
         */
        volatile boolean cancelled;
    }

    public static synchronized HttpManager getInstance() {
        if (instance == null) {
            instance = new HttpManager();
        }
        return instance;
    }

    public void get(boolean dnsV4First, String url, Map<String, String> headers, Map<String, String> query,
                    Map<String, String> form, String tag, int timeout, boolean cache, boolean ignoreCert, HttpCallback callback) {
        request("GET", url, headers, query, form, null, null, tag, timeout, cache, ignoreCert, callback);
    }

    /**
     * The only typed method that can send files or a JSON body; writeBody decides among them.
     */
    public void post(boolean dnsV4First, String url, Map<String, String> headers, Map<String, String> query,
                     Map<String, String> form, Map<String, File> files, String jsonBody, String tag, int timeout,
                     boolean cache, boolean ignoreCert, HttpCallback callback) {
        request("POST", url, headers, query, form, files, jsonBody, tag, timeout, cache, ignoreCert, callback);
    }

    public void put(boolean dnsV4First, String url, Map<String, String> headers, Map<String, String> query,
                    Map<String, String> form, String tag, int timeout, boolean cache, boolean ignoreCert, HttpCallback callback) {
        request("PUT", url, headers, query, form, null, null, tag, timeout, cache, ignoreCert, callback);
    }

    public void delete(boolean dnsV4First, String url, Map<String, String> headers, Map<String, String> query,
                       Map<String, String> form, String tag, int timeout, boolean cache, boolean ignoreCert, HttpCallback callback) {
        request("DELETE", url, headers, query, form, null, null, tag, timeout, cache, ignoreCert, callback);
    }

    public void head(boolean dnsV4First, String url, Map<String, String> headers, Map<String, String> query,
                     Map<String, String> form, String tag, int timeout, boolean cache, boolean ignoreCert, HttpCallback callback) {
        request("HEAD", url, headers, query, form, null, null, tag, timeout, cache, ignoreCert, callback);
    }

    /**
     * A GET with params as the query, or a POST of body (or of files) when either is given.
     */
    public void sendRequest(boolean dnsV4First, String url, Map<String, String> params, Map<String, String> headers,
                            String body, Object extra, Map<String, File> files, String tag, int timeout,
                            boolean cache, boolean ignoreCert, HttpCallback callback) {
        // An empty files map with no body still gives a GET. In both cases params become the query
        // string, and a body takes priority over form encoding.
        boolean post = body != null || (files != null && !files.isEmpty());
        request(post ? "POST" : "GET", url, headers, params, null, files, body, tag, timeout, cache, ignoreCert, callback);
    }

    /**
     * Saves url as dir/fileName, reporting progress; the tag cancels it.
     */
    public void download(final String url, final String dir, final String fileName, String tag, final HttpCallback callback) {
        // Registered before queueing so cancel can reach the download even before the worker
        // starts.
        final Call call = register(tag);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Bytes land in fileName plus ".download" (a.zip is written as a.zip.download) and
                // take the final name only after a complete, uncancelled copy.
                File part = new File(dir, fileName + ".download");
                try {
                    HttpURLConnection connection = open(call, url, "GET", null, DEFAULT_TIMEOUT, false, false);
                    int status = connection.getResponseCode();
                    // Integer division keeps only 2xx statuses: 206 passes, while 304 fails with
                    // its reason phrase.
                    if (status / 100 != 2) {
                        fail(call, callback, status, connection.getResponseMessage());
                        return;
                    }
                    // This is -1 when the server sends no length; copy then reports a total of 0.
                    long total = connection.getContentLengthLong();
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                        copy(call, in, out, total, callback);
                    }
                    // Only an uncancelled, renamed file is reported, with an empty body and the
                    // response headers.
                    if (!call.cancelled && part.renameTo(new File(dir, fileName))) {
                        succeed(call, callback, headers(connection), "");
                    }
                } catch (IOException e) {
                    fail(call, callback, -1, e.getMessage());
                } finally {
                    // Runs on every path; after a successful rename this path no longer exists, so
                    // it only removes leftovers of failed or cancelled downloads.
                    part.delete();
                    unregister(call);
                }
            }
        });
    }

    /**
     * Removes the tag's whole list under the lock, then flags and disconnects each Call outside
     * it. Any callback the worker posts afterwards is dropped by post because cancelled is already
     * true. An unknown or null tag does nothing, since no null tag is ever stored.
     */
    public void cancel(String tag) {
        List<Call> tagged;
        synchronized (calls) {
            tagged = calls.remove(tag);
        }
        if (tagged != null) {
            for (Call call : tagged) {
                call.cancelled = true;
                if (call.connection != null) {
                    call.connection.disconnect();
                }
            }
        }
    }

    private void request(final String method, final String url, final Map<String, String> headers,
                         final Map<String, String> query, final Map<String, String> form, final Map<String, File> files,
                         final String jsonBody, String tag, final int timeout, final boolean cache,
                         final boolean ignoreCert, final HttpCallback callback) {
        // Registered before queueing, for the same reason as in download.
        final Call call = register(tag);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String target = url;
                    // encode gives an empty string for a null or empty map, and the URL is then
                    // left unchanged.
                    String queryString = encode(query);
                    if (!queryString.isEmpty()) {
                        // Appends with an ampersand when url already has a query: a?x=1 plus {y:2}
                        // gives a?x=1&y=2.
                        target += (url.contains("?") ? "&" : "?") + queryString;
                    }
                    HttpURLConnection connection = open(call, target, method, headers, timeout, cache, ignoreCert);
                    // Only POST and PUT send a body; form values passed with GET, DELETE or HEAD
                    // are not written.
                    if ("POST".equals(method) || "PUT".equals(method)) {
                        writeBody(connection, form, files, jsonBody);
                    }
                    int status = connection.getResponseCode();
                    // For 4xx and 5xx the body comes from the error stream, which may be null; the
                    // body text is then empty.
                    InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    // A HEAD answer is never read, so it gets no progress calls and an empty body.
                    if (in != null && !"HEAD".equals(method)) {
                        try {
                            copy(call, in, body, connection.getContentLengthLong(), callback);
                        } finally {
                            in.close();
                        }
                    }
                    // The body is decoded as UTF-8 whatever charset the response declares.
                    String text = body.toString("UTF-8");
                    if (status / 100 == 2) {
                        succeed(call, callback, headers(connection), text);
                    } else {
                        // An empty error body falls back to the status line's reason phrase as the
                        // message.
                        fail(call, callback, status, text.isEmpty() ? connection.getResponseMessage() : text);
                    }
                } catch (IOException e) {
                    // IOException covers malformed URLs, connect failures, timeouts and reads
                    // broken by cancel; -1 marks no answer, and String.valueOf turns a null
                    // message into the text null.
                    fail(call, callback, -1, String.valueOf(e.getMessage()));
                } finally {
                    // Runs on every path, so a finished Call never stays in calls.
                    unregister(call);
                }
            }
        });
    }

    private HttpURLConnection open(Call call, String url, String method, Map<String, String> headers, int timeout,
                                   boolean cache, boolean ignoreCert) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Stored before any setup so that a cancel during the later connect or read can disconnect
        // it.
        call.connection = connection;
        // Only https connections are changed, and only for this connection; with ignoreCert false
        // the platform's default checks remain.
        if (ignoreCert && connection instanceof HttpsURLConnection) {
            trustAll((HttpsURLConnection) connection);
        }
        connection.setRequestMethod(method);
        // Zero or negative timeouts become 30 seconds, separately for connect and read.
        connection.setConnectTimeout(timeout > 0 ? timeout : DEFAULT_TIMEOUT);
        connection.setReadTimeout(timeout > 0 ? timeout : DEFAULT_TIMEOUT);
        connection.setUseCaches(cache);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return connection;
    }

    /**
     * Files go as multipart with the form values; otherwise the JSON body, else the form values
     * url-encoded.
     */
    private static void writeBody(HttpURLConnection connection, Map<String, String> form, Map<String, File> files,
                                  String jsonBody) throws IOException {
        // setDoOutput must precede getOutputStream, so it is set once here for every body kind.
        connection.setDoOutput(true);
        if (files != null && !files.isEmpty()) {
            // The boundary comes from the clock. Every part below opens with two dashes plus this
            // exact string, and the closing line adds two more dashes at the end.
            String boundary = "----md" + System.currentTimeMillis();
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            try (DataOutputStream out = new DataOutputStream(connection.getOutputStream())) {
                if (form != null) {
                    for (Map.Entry<String, String> value : form.entrySet()) {
                        // Each form value is a part with only a name header; values are written as
                        // given, without escaping.
                        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + value.getKey()
                                + "\"\r\n\r\n" + value.getValue() + "\r\n").getBytes("UTF-8"));
                    }
                }
                for (Map.Entry<String, File> file : files.entrySet()) {
                    // File parts use the map key as the field name and the file's own name as
                    // filename, are always typed application/octet-stream, and are streamed in 8
                    // KB chunks rather than loaded whole.
                    out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.getKey()
                            + "\"; filename=\"" + file.getValue().getName()
                            + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
                    try (InputStream in = new FileInputStream(file.getValue())) {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                        }
                    }
                    out.write("\r\n".getBytes("UTF-8"));
                }
                // The closing delimiter marks the end of the last part.
                out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
            }
            return;
        }
        byte[] body;
        // Without files, a JSON body takes priority over form values; a null form with no JSON
        // sends an empty url-encoded body.
        if (jsonBody != null) {
            connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            body = jsonBody.getBytes("UTF-8");
        } else {
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            body = encode(form).getBytes("UTF-8");
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
    }

    private void copy(Call call, InputStream in, OutputStream out, final long total, final HttpCallback callback) throws IOException {
        byte[] buffer = new byte[8192];
        long current = 0;
        int n;
        // cancelled is checked before each read, so a cancel stops the copy at the next chunk,
        // with the output only partly filled.
        while (!call.cancelled && (n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            current += n;
            // A final copy of current is captured per chunk so each posted update reports its own
            // count, for example 8192, then 16384.
            final long done = current;
            // One main-thread post per chunk read; each one is also dropped once the Call is
            // cancelled.
            post(call, new Runnable() {
                @Override
                public void run() {
                    // An unknown length (-1) is reported as 0, so a total of 0 means unknown.
                    callback.onProgress(done, total > 0 ? total : 0);
                }
            });
        }
    }

    /**
     * The status line comes back under a null key and is skipped. Repeated headers are joined with
     * commas into a LinkedHashMap, which keeps the connection's order.
     */
    private static Map<String, Object> headers(HttpURLConnection connection) {
        Map<String, Object> headers = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            if (header.getKey() != null) {
                headers.put(header.getKey(), android.text.TextUtils.join(",", header.getValue()));
            }
        }
        return headers;
    }

    private void succeed(Call call, final HttpCallback callback, final Map<String, Object> headers, final String body) {
        post(call, new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(headers, body);
            }
        });
    }

    private void fail(Call call, final HttpCallback callback, final int code, final String msg) {
        post(call, new Runnable() {
            @Override
            public void run() {
                callback.onFailure(code, msg);
            }
        });
    }

    /**
     * Every callback passes through here. The cancelled check runs on the main thread at delivery
     * time, so a cancel issued after posting but before delivery still suppresses the callback.
     */
    private void post(final Call call, final Runnable runnable) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!call.cancelled) {
                    runnable.run();
                }
            }
        });
    }

    private Call register(String tag) {
        Call call = new Call();
        // A null tag is never registered, so such a request cannot be cancelled.
        if (tag != null) {
            synchronized (calls) {
                List<Call> tagged = calls.get(tag);
                if (tagged == null) {
                    tagged = new ArrayList<>();
                    calls.put(tag, tagged);
                }
                tagged.add(call);
            }
        }
        return call;
    }

    /**
     * Scans every tag's list because a Call does not remember its tag.
     */
    private void unregister(Call call) {
        synchronized (calls) {
            for (List<Call> tagged : calls.values()) {
                tagged.remove(call);
            }
        }
    }

    /**
     * Shared by the query and the form body: pairs are joined with ampersands, keys and values are
     * URL-encoded as UTF-8, and null values are sent empty. {a:"x y", b:null} gives a=x+y&b=, in
     * the map's iteration order.
     */
    private static String encode(Map<String, String> values) throws IOException {
        StringBuilder sb = new StringBuilder();
        if (values != null) {
            for (Map.Entry<String, String> value : values.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(value.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(value.getValue() == null ? "" : value.getValue(), "UTF-8"));
            }
        }
        return sb.toString();
    }

    /**
     * ignore_cert: any certificate and host name are accepted for this connection.
     */
    private static void trustAll(HttpsURLConnection connection) throws IOException {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, null);
            // The socket factory and the host name check are replaced on this connection only, not
            // as process-wide defaults.
            connection.setSSLSocketFactory(context.getSocketFactory());
            connection.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });
        } catch (GeneralSecurityException e) {
            // A failure to build the TLS context surfaces as IOException, so request reports it as
            // code -1.
            throw new IOException(e);
        }
    }
}
