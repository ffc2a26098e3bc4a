/*
 * Drives micro app install, update, download and signature checks against a local MicroAppServer
 * on port 8089 that serves the files under stubs/microappserver. setUp starts the server, makes
 * the connectivity shadow report a connected Wi-Fi network and clears app files. tearDown stops
 * the server and clears the files again, so no installed package carries into the next test. Tests
 * open apps through openMApp on the main root window, build the MobActivity that gets started, and
 * poll with the static await helpers. HttpTest and MediaTest also reuse the sleep helper.
 */
package com.pelronor.hybird.md.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.ui.mob.MobActivity;
import com.pelronor.hybird.md.engine.util.MDFileUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import microappserver.MicroAppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageHost.RecordingWebView.class)
public class MicroAppsTest {
    private MicroAppServer server;
    /**
     * Release widget folder from MDFileUtil.getRealseWidgetPath(), where bundleForgedDemo writes
     * its files.
     */
    private File widget;

    @Before
    public void setUp() throws Exception {
        server = MicroAppServer.start(8089, new File("stubs/microappserver"));
        // Code that asks ConnectivityManager for the active network sees a connected Wi-Fi link.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        PageHost.resetAppFiles();
        widget = new File(MDFileUtil.getRealseWidgetPath());
    }

    @After
    public void tearDown() {
        server.stop();
        PageHost.resetAppFiles();
    }

    /** A widget that bundles version 1 of the demo package under a forged signature. */
    private void bundleForgedDemo() throws Exception {
        new File(widget, "apps").mkdirs();
        // Copies the asset config.json and the server's demo version 1 zip into the widget, beside
        // the apps/demo.zip.sign written below.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("widget/config.json")) {
            Files.copy(in, new File(widget, "config.json").toPath());
        }
        byte[] zip;
        try (InputStream in = new URL("http://127.0.0.1:8089/files/applet/demo/1.zip").openStream()) {
            zip = readAll(in);
        }
        Files.write(new File(widget, "apps/demo.zip").toPath(), zip);
        // The signature uses the server stub's private key but covers the single byte 1, not the
        // zip's bytes.
        byte[] key = Base64.decode(new String(Files.readAllBytes(new File("stubs/microappserver/private_key.txt").toPath())).trim(), Base64.DEFAULT);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key)));
        signature.update(new byte[]{1});
        Files.write(new File(widget, "apps/demo.zip.sign").toPath(), Base64.encode(signature.sign(), Base64.NO_WRAP));
    }

    @Test
    public void bundledAppInstallsUpdatesFromServerRestartsAndCloses() throws Exception {
        // The start's silent main widget update installs the served widget, which bundles demo
        // version 1; the next start runs from it.
        PageHost.startMain();
        // Polls up to 500 rounds of idling plus 10 ms for demo.zip to appear under widget_main/2,
        // then starts the main activity again.
        File bundled = new File(MDFileUtil.getAppDataPath(), "widget_main/2/widget/apps/demo.zip");
        for (int i = 0; i < 500 && !bundled.isFile(); i++) {
            PageHost.idle();
            sleep();
        }
        MDMainActivity main = PageHost.startMain();
        MDWebview root = PageHost.window(main, "root");
        PageHost.finishLoading(root);
        // params id 5 has to reach the app's page as the query ?id=5, which is checked on the
        // loaded URL further down.
        PageHost.call(root, "md", "openMApp", "{\"identifier\":\"demo\",\"params\":{\"id\":5},\"animation\":{\"type\":\"push\"}}", "201");
        Intent first = awaitStarted(MobActivity.class);
        // Opening installs the bundled demo version 1 under the files dir at swgt/demo/1.
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "swgt/demo/1/widget/config.json").isFile());

        // Setting up this MobActivity leads to version 2 being installed under swgt/demo/2 and to
        // the restart dialog the test waits for.
        MobActivity updating = Robolectric.buildActivity(MobActivity.class, first).setup().get();
        AlertDialog restart = awaitDialog("更新成功，请重启微应用");
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "swgt/demo/2/widget/config.json").isFile());
        // Confirming the dialog finishes this activity. onDestroy is then called by hand before
        // waiting for the new MobActivity start.
        restart.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PageHost.idle();
        assertTrue(updating.isFinishing());
        updating.onDestroy();
        Intent again = awaitStarted(MobActivity.class);

        MobActivity opened = Robolectric.buildActivity(MobActivity.class, again).setup().get();
        awaitWindow(opened, "mobdemo");
        String url = shadowOf(PageHost.window(opened, "mobdemo")).getLastLoadedUrl();
        // The relaunch loads version 2's index page with the params as the query string.
        assertEquals("file://" + RuntimeEnvironment.getApplication().getFilesDir() + "/swgt/demo/2/widget/index.html?id=5", url);

        PageHost.call(PageHost.window(opened, "mobdemo"), "md", "closeMApp", null, null);
        assertTrue(opened.isFinishing());
        // Building from the same intent without the paramsWhat extra must still produce an
        // activity.
        Intent bare = new Intent(again);
        bare.removeExtra("paramsWhat");
        assertTrue(Robolectric.buildActivity(MobActivity.class, bare).setup().get() != null);
    }

    @Test
    public void packageWithForgedSignatureShowsMissingResourceDialog() throws Exception {
        bundleForgedDemo();
        MDMainActivity main = PageHost.startMain();
        PageHost.call(PageHost.window(main, "root"), "md", "openMApp", "{\"identifier\":\"demo\"}", null);
        // The expected text contains a literal backslash followed by n, not a line break, because
        // awaitDialog compares the message exactly.
        assertNotNull(awaitDialog("根据配置找不到相应的资源包\\n请联系软件开发商"));
    }

    @Test
    public void servedAppDownloadsWithProgressAndUnknownAppFails() {
        MDMainActivity main = PageHost.startMain();
        // news was not bundled here, so it comes from the server and is installed as version 1
        // before its mobnews window appears.
        PageHost.call(PageHost.window(main, "root"), "md", "openMApp", "{\"identifier\":\"news\"}", null);
        MobActivity news = Robolectric.buildActivity(MobActivity.class, awaitStarted(MobActivity.class)).setup().get();
        awaitWindow(news, "mobnews");
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "swgt/news/1/widget/index.html").isFile());

        // An identifier the server does not serve ends in the toast checked below, which is polled
        // for up to 300 rounds.
        PageHost.call(PageHost.window(main, "root"), "md", "openMApp", "{\"identifier\":\"nosuch\"}", null);
        Robolectric.buildActivity(MobActivity.class, awaitStarted(MobActivity.class)).setup();
        for (int i = 0; i < 300 && ShadowToast.getTextOfLatestToast() == null; i++) {
            PageHost.idle();
            sleep();
        }
        assertEquals("加载失败", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Returns the first queued start of the given activity class, idling and sleeping 10 ms
     * between up to 500 tries. getNextStartedActivity removes each intent it returns, so starts of
     * other classes are dropped while waiting.
     */
    static Intent awaitStarted(Class<?> activity) {
        for (int i = 0; i < 500; i++) {
            PageHost.idle();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null && intent.getComponent().getClassName().equals(activity.getName())) {
                return intent;
            }
            sleep();
        }
        throw new AssertionError("not started: " + activity);
    }

    /**
     * Finds a showing AlertDialog whose message text equals the given text, trying up to 500
     * times. On failure the error lists every shown dialog's message.
     */
    static AlertDialog awaitDialog(String message) {
        for (int i = 0; i < 500; i++) {
            PageHost.idle();
            for (android.app.Dialog dialog : ShadowAlertDialog.getShownDialogs()) {
                if (dialog instanceof AlertDialog && dialog.isShowing()
                        && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                    return (AlertDialog) dialog;
                }
            }
            sleep();
        }
        StringBuilder shown = new StringBuilder();
        for (android.app.Dialog dialog : ShadowAlertDialog.getShownDialogs()) {
            shown.append(dialog instanceof AlertDialog ? shadowOf((AlertDialog) dialog).getMessage() : dialog).append(" | ");
        }
        throw new AssertionError("no dialog: " + message + " among " + shown);
    }

    /**
     * Waits until the activity's fragment manager holds a window fragment with that name, then
     * asserts that it does.
     */
    private static void awaitWindow(MobActivity activity, String name) {
        for (int i = 0; i < 500 && activity.getMdFragmentManager().findWindowFragment(name) == null; i++) {
            PageHost.idle();
            sleep();
        }
        assertNotNull(activity.getMdFragmentManager().findWindowFragment(name));
    }

    /**
     * The 10 ms pause behind every polling loop here, so 300 rounds wait at least 3 s. An
     * interrupt fails the test.
     */
    static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Reads the stream to its end through a 4096-byte buffer.
     */
    private static byte[] readAll(InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
