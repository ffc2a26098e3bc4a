/*
 * Runs the engine's startup update checks, and the page-driven update calls, against a
 * MicroAppServer on port 8089. The server serves a temporary copy of stubs/microappserver. setUp
 * wipes installed widgets, reports a connected Wi-Fi network and copies the server data, and each
 * test then rewrites the package files it needs with serve. Downloads finish on other threads, so
 * the tests poll with PageHost.idle and MicroAppsTest.sleep up to 500 times. tearDown stops the
 * server and deletes both the app files and the temporary copy.
 */
package com.pelronor.hybird.md.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.ui.SplashActivity;
import com.pelronor.hybird.md.engine.util.MDConstants;
import com.pelronor.hybird.md.engine.util.MDFileUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.mdmodule.R;

import microappserver.MicroAppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageHost.RecordingWebView.class)
public class UpdatesTest {
    private MicroAppServer server;
    private File data;

    @Before
    public void setUp() throws Exception {
        PageHost.resetAppFiles();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network is reported, so the engine's network-dependent checks run.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        data = Files.createTempDirectory("server").toFile();
        // Copying means serve can rewrite packages without touching the stubs folder in the source
        // tree.
        copy(new File("stubs/microappserver").toPath(), data.toPath());
    }

    @After
    public void tearDown() {
        if (server != null) {
            // Not every test starts a server, so it may still be null here.
            server.stop();
        }
        PageHost.resetAppFiles();
        PageHost.delete(data);
    }

    private void serve(String file, String json) throws Exception {
        // Overwrites a file under packages/ in the temporary copy that the server hands out.
        Files.write(new File(data, "packages/" + file).toPath(), json.getBytes("UTF-8"));
    }

    @Test
    public void startChecksAppThenUpdatesMainWidgetSilentlyAndFetchesSplash() throws Exception {
        // An expired splash before today's: the splash screen shows today's (64 px) image.
        Bitmap expired = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // The 8 px old.png is only listed with a past date range, so a 64 px width on screen
        // proves the entry dated today was picked.
        try (java.io.OutputStream out = new java.io.FileOutputStream(new File(data, "packages/static/old.png"))) {
            expired.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Start and end are both today's date in yyyy-MM-dd, so only that entry is current.
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(new java.util.Date());
        serve("splash.json", "[{\"url\":\"/static/old.png\",\"startTime\":\"2001-01-01\",\"endTime\":\"2001-12-31\"},"
                + "{\"url\":\"/static/splash.png\",\"startTime\":\"" + today + "\",\"endTime\":\"" + today + "\"}]");
        // The static drawable is cleared, so the wait below needs this run to set it again.
        MDConstants.splashDrawable = null;
        server = MicroAppServer.start(8089, data);
        PageHost.startMain();
        File widget = new File(MDFileUtil.getAppDataPath(), "widget_main/2/widget/config.json");
        File splashes = MDFileUtil.getSplashPath(RuntimeEnvironment.getApplication());
        // Waits until both the downloaded widget's config.json exists and a splash drawable has
        // been set.
        for (int i = 0; i < 500 && !(widget.isFile() && MDConstants.splashDrawable != null); i++) {
            PageHost.idle();
            MicroAppsTest.sleep();
        }
        // The silently updated main widget lands in widget_main/2, and its config reports version
        // 1.0.0.
        assertEquals("1.0.0", JSON.parseObject(new String(Files.readAllBytes(widget.toPath()), "UTF-8")).getJSONObject("appInfo").getString("version"));
        // Both listed splashes are saved, including the expired one, even though only the current
        // one is shown.
        assertEquals(2, splashes.list().length);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View shown = ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(64, ((BitmapDrawable) ((ImageView) shown).getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void newerAppVersionIsOfferedAndOlderInstalledWidgetIsReplacedByTheBundledOne() throws Exception {
        // app.json offers version 2.0.0, and awaitDialog then waits for a dialog showing its
        // content text.
        serve("app.json", "{\"version\":\"2.0.0\",\"url\":\"http://127.0.0.1:8089/static/app.apk\",\"content\":\"新功能\"}");
        server = MicroAppServer.start(8089, data);
        File installed = new File(MDFileUtil.getAppDataPath(), "widget_main/widget");
        installed.mkdirs();
        // The installed widget claims version 0.9.0. The test expects the bundled 1.0.0 widget,
        // unpacked into widget_main/1, to be loaded instead.
        Files.write(new File(installed, "config.json").toPath(),
                "{\"defaultSrc\":\"index.html\",\"appInfo\":{\"version\":\"0.9.0\"},\"appSetting\":{}}".getBytes("UTF-8"));

        MDMainActivity main = PageHost.startMain();
        MicroAppsTest.awaitDialog("新功能");
        File unpacked = new File(MDFileUtil.getAppDataPath(), "widget_main/1/widget");
        // The root window exists only once startup has gone past the update dialog, so it is
        // polled for.
        for (int i = 0; i < 500 && main.getMdFragmentManager().findWindowFragment("root") == null; i++) {
            PageHost.idle();
            MicroAppsTest.sleep();
        }
        assertEquals("file://" + unpacked.getPath() + "/index.html", shadowOf(PageHost.window(main, "root")).getLastLoadedUrl());
        assertTrue(new String(Files.readAllBytes(new File(unpacked, "config.json").toPath()), "UTF-8").contains("\"version\":\"1.0.0\""));
    }

    @Test
    public void installedWidgetWithShortVersionAndNoAppSettingStillOpens() throws Exception {
        File installed = new File(MDFileUtil.getAppDataPath(), "widget_main/widget");
        installed.mkdirs();
        // A two-part version and no appSetting still count as a usable install, so the root page
        // loads the installed index.html directly.
        Files.write(new File(installed, "config.json").toPath(), "{\"defaultSrc\":\"index.html\",\"appInfo\":{\"version\":\"1.0\"}}".getBytes("UTF-8"));
        MDMainActivity main = PageHost.startMain();
        // Advances the main looper clock by one second, so delayed startup work runs before the
        // URL is checked.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("file://" + installed.getPath() + "/index.html", shadowOf(PageHost.window(main, "root")).getLastLoadedUrl());
    }

    @Test
    public void pageAsksForGrayAndWidgetUpdatesAndSavesSplash() throws Exception {
        // meta.json for the widget carries updateMode 1 and a content text, and
        // checkMainWidgetUpdate below reads it from the server.
        serve("widget/meta.json", "{\"updateMode\":1,\"content\":\"主页面有新版本\"}");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MDMainActivity main = PageHost.startMain();
        // The server starts only after the activity is up. The page calls below then find it
        // running.
        server = MicroAppServer.start(8089, data);
        MDWebview root = PageHost.window(main, "root");
        PageHost.finishLoading(root);

        PageHost.call(root, "md", "checkGrayUpdate", "{\"ticket\":\"t1\"}", "301");
        for (int i = 0; i < 500 && PageHost.callback("301") == null; i++) {
            PageHost.idle();
            MicroAppsTest.sleep();
        }
        // Only the start of the gray-update answer is checked: its code must be 1.
        assertTrue(PageHost.callback("301").startsWith("'{\"code\":1,"));

        PageHost.call(root, "md", "saveSplash", "{\"data\":[{\"url\":\"http://127.0.0.1:8089/static/splash.png\"}]}", "302");
        for (int i = 0; i < 500 && PageHost.callback("302") == null; i++) {
            PageHost.idle();
            MicroAppsTest.sleep();
        }
        // saveSplash answers code 0 with a null error argument.
        assertEquals("'{\"code\":0}',null", PageHost.callback("302"));

        // No callbackId is given, so the result is observed through the fragment tagged
        // widgetDialog instead of a script.
        PageHost.call(root, "md", "checkMainWidgetUpdate", "{\"ticket\":\"t1\"}", null);
        DialogFragment dialog = null;
        for (int i = 0; i < 500 && dialog == null; i++) {
            PageHost.idle();
            MicroAppsTest.sleep();
            dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("widgetDialog");
        }
        // Drops the activity's queued starts. The restart is then read from the application
        // shadow.
        shadowOf(main).clearNextStartedActivities();
        // Confirming the dialog downloads the new widget into widget_main/2.
        dialog.getDialog().findViewById(R.id.btn_ok).performClick();
        File widget = new File(MDFileUtil.getAppDataPath(), "widget_main/2/widget/index.html");
        for (int i = 0; i < 500 && !widget.isFile(); i++) {
            PageHost.idle();
            MicroAppsTest.sleep();
        }
        assertTrue(widget.isFile());
        PageHost.idle();
        // Advances the clock two seconds, so the delayed restart runs; a new MDMainActivity must
        // start and the old one finish.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MDMainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    private static void copy(Path from, Path to) throws Exception {
        try (java.util.stream.Stream<Path> paths = Files.walk(from)) {
            // Casting the method reference to Iterable lets a plain for loop throw the copy's
            // checked exceptions. walk visits each directory before its contents, so targets exist
            // before their files are copied.
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target);
                }
            }
        }
    }
}
