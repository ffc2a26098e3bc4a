/*
 * Exercises the page's ajax, cancelAjax, download and local notification bridge calls against an
 * in-process HttpServer on a loopback port. setUp starts the server with echo, slow and file
 * handlers, grants storage permissions and brings up a loaded root window. Each test then calls md
 * methods on that window and polls PageHost for the callback, idling the main looper between 10 ms
 * sleeps. tearDown stops the server with no delay, so each test gets its own server and port.
 */
package com.pelronor.hybird.md.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.util.MDFileUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageHost.RecordingWebView.class)
public class HttpTest {
    private HttpServer server;
    /**
     * Base URL of the running server; it is built only after start(), once the real port is known.
     */
    private String base;
    private MDMainActivity activity;
    private MDWebview root;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which is read back from getAddress() after
        // start().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers with a JSON echo of the request: method, raw query, X-Token and Content-Type
        // headers, and the UTF-8 body. The assertions can then check exactly what the bridge sent.
        server.createContext("/echo", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buffer = new byte[1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    body.write(buffer, 0, n);
                }
            }
            JSONObject echo = new JSONObject();
            echo.put("method", exchange.getRequestMethod());
            echo.put("query", exchange.getRequestURI().getRawQuery());
            echo.put("token", exchange.getRequestHeaders().getFirst("X-Token"));
            echo.put("type", exchange.getRequestHeaders().getFirst("Content-Type"));
            echo.put("body", body.toString("UTF-8"));
            byte[] answer = echo.toJSONString().getBytes("UTF-8");
            // A custom response header, so the returnAll test can check that response headers
            // reach the page.
            exchange.getResponseHeaders().set("X-Served", "yes");
            // For HEAD a length of -1 tells HttpServer there is no response body, and the write
            // below is skipped to match.
            exchange.sendResponseHeaders(exchange.getRequestMethod().equals("HEAD") ? 200 : 200,
                    exchange.getRequestMethod().equals("HEAD") ? -1 : answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (!exchange.getRequestMethod().equals("HEAD")) {
                    out.write(answer);
                }
            }
        });
        // Waits 1.5 s before answering, which leaves time for cancelAjax to run while the request
        // is still pending.
        server.createContext("/slow", exchange -> {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException ignored) {
            }
            exchange.sendResponseHeaders(200, 2);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("ok".getBytes());
            }
        });
        // Serves 100000 zero bytes, so the download test can check both the saved size and the
        // progress reports.
        server.createContext("/file", exchange -> {
            byte[] file = new byte[100000];
            exchange.sendResponseHeaders(200, file.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(file);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Granted before the activity starts, so the download test can write under
        // MDFileUtil.getAppSdcardPath().
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = PageHost.startMain();
        root = PageHost.window(activity, "root");
        PageHost.finishLoading(root);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Calls ajax with the given JSON and callback id, then polls up to 300 times until a callback
     * for that id is recorded. Each round idles the main looper and sleeps 10 ms. Returns
     * PageHost.callbackData for that id.
     */
    private JSONObject ajax(String json, String callbackId) {
        PageHost.call(root, "md", "ajax", json, callbackId);
        for (int i = 0; i < 300 && PageHost.callback(callbackId) == null; i++) {
            PageHost.idle();
            MicroAppsTest.sleep();
        }
        return PageHost.callbackData(callbackId);
    }

    @Test
    public void ajaxSendsEachMethodWithHeadersQueryFormAndJson() {
        // returnAll asks for status, headers and body together. The query map is URL-encoded, so
        // the space becomes '+' and the echoed raw query reads q=a+b.
        JSONObject get = ajax("{\"url\":\"" + base + "/echo\",\"method\":\"get\",\"returnAll\":true,"
                + "\"headers\":{\"X-Token\":\"t1\"},\"query\":{\"q\":\"a b\"}}", "501");
        // The returned envelope carries status 1 for this successful call.
        assertEquals(1, get.getIntValue("status"));
        assertEquals("q=a+b", get.getJSONObject("body").getString("query"));
        assertEquals("t1", get.getJSONObject("body").getString("token"));
        // Accepts either casing of the header name, so the check does not depend on how the
        // response header map normalises its keys.
        assertEquals("yes", get.getJSONObject("headers").getString("X-served") != null
                ? get.getJSONObject("headers").getString("X-served") : get.getJSONObject("headers").getString("X-Served"));

        // data.values sends a UTF-8 URL-encoded form body. data.body, two calls below, sends JSON
        // with an application/json content type instead.
        JSONObject form = ajax("{\"url\":\"" + base + "/echo\",\"method\":\"post\",\"data\":{\"values\":{\"name\":\"张\"}}}", "502");
        assertEquals("name=%E5%BC%A0", form.getJSONObject("body").getString("body"));
        JSONObject json = ajax("{\"url\":\"" + base + "/echo\",\"method\":\"post\",\"data\":{\"body\":{\"a\":1}}}", "503");
        assertEquals("{\"a\":1}", json.getJSONObject("body").getString("body"));
        assertTrue(json.getJSONObject("body").getString("type").startsWith("application/json"));
        assertEquals("PUT", ajax("{\"url\":\"" + base + "/echo\",\"method\":\"put\"}", "504").getJSONObject("body").getString("method"));
        assertEquals("DELETE", ajax("{\"url\":\"" + base + "/echo\",\"method\":\"delete\"}", "505").getJSONObject("body").getString("method"));
        // HEAD gets no response body, so the body field comes back as an empty object.
        assertEquals("{}", ajax("{\"url\":\"" + base + "/echo\",\"method\":\"head\"}", "506").getJSONObject("body").toJSONString());
        // With no method given, the echo shows the request went out as GET.
        assertEquals("GET", ajax("{\"url\":\"" + base + "/echo\"}", "509").getJSONObject("body").getString("method"));
    }

    @Test
    public void unreachableHostAnswersAnErrorAndCancelledRequestAnswersNothing() throws Exception {
        // Nothing listens on loopback port 1, so the request fails. The callback's first argument
        // is null and the second is an error object with statusCode -1.
        PageHost.call(root, "md", "ajax", "{\"url\":\"http://127.0.0.1:1/\",\"method\":\"get\"}", "507");
        for (int i = 0; i < 300 && PageHost.callback("507") == null; i++) {
            PageHost.idle();
            MicroAppsTest.sleep();
        }
        String args = PageHost.callback("507");
        assertTrue(args.startsWith("null,'{") && args.contains("\"statusCode\":-1"));

        // Cancels by tag right after sending, while /slow is still sleeping. After 2 s, longer
        // than the 1.5 s server delay, no callback may have fired for 508.
        PageHost.call(root, "md", "ajax", "{\"url\":\"" + base + "/slow\",\"method\":\"get\",\"tag\":\"t\"}", "508");
        PageHost.call(root, "md", "cancelAjax", "{\"tag\":\"t\"}", null);
        Thread.sleep(2000);
        PageHost.idle();
        assertNull(PageHost.callback("508"));
    }

    @Test
    public void downloadSavesTheFileWithProgress() {
        // report:true asks for progress callbacks. The loop keeps reading the latest data for 509
        // until state is 1, and at that point percent must be 100.
        PageHost.call(root, "md", "download", "{\"url\":\"" + base + "/file\",\"savePath\":\"fs://down/f.bin\",\"report\":true}", "509");
        JSONObject last = null;
        for (int i = 0; i < 300 && (last == null || last.getIntValue("state") != 1); i++) {
            PageHost.idle();
            MicroAppsTest.sleep();
            last = PageHost.callback("509") == null ? null : PageHost.callbackData("509");
        }
        assertEquals(100, last.getIntValue("percent"));
        File saved = new File(MDFileUtil.getAppSdcardPath(), "down/f.bin");
        assertEquals(saved.toString(), last.getString("savePath"));
        assertEquals(100000, saved.length());
        // Progress reports with state 0 went out before completion. Their quotes appear escaped in
        // the recorded scripts, which is why the search string escapes them.
        assertTrue(PageHost.scripts.toString().contains("\\\"state\\\":0"));
    }

    @Test
    public void localNotificationTapReachesThePageAndBadgeIsBroadcast() {
        // Registers a notifyclicked listener under callback 510, so the simulated tap below has a
        // page listener to reach.
        PageHost.call(root, "md", "addEventListener", "{\"name\":\"notifyclicked\"}", "510");
        // sendLocalNotification returns the id as a string, and that same id is used to look the
        // notification up in the NotificationManager shadow.
        String id = PageHost.call(root, "md", "sendLocalNotification", "{\"id\":7,\"title\":\"标题\",\"content\":\"内容\",\"extra\":\"x1\"}", null);
        assertEquals("7", id);
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(nm).getNotification(7);
        // Simulates a tap by feeding the notification's saved content intent back into the
        // activity.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        activity.onNewIntent(tap);
        PageHost.idle();
        // The listener receives the notification's extra as its first argument and null as the
        // second.
        assertEquals("'x1',null", PageHost.callback("510"));
        PageHost.call(root, "md", "cancelLocalNotification", "{\"id\":7}", null);
        assertNull(shadowOf(nm).getNotification(7));

        // setAppIconBadge sends a broadcast, and the most recent broadcast must carry badge_count
        // 3.
        PageHost.call(root, "md", "setAppIconBadge", "{\"number\":3}", null);
        Intent badge = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size() - 1);
        assertEquals(3, badge.getIntExtra("badge_count", -1));
    }
}
