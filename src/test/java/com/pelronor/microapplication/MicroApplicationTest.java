/*
 * Checks micro-app resources end to end against a local server started for each test. openFE asks
 * the verify endpoint what is installed and what the server offers, and startDownloadPackage
 * fetches, verifies and unpacks a package. A package whose signature does not match is refused.
 * Callbacks arrive through the main looper, so await keeps idling it until a value lands. setUp
 * sets the public key from the app's mdconfig/microapp.json asset before any call.
 */
package com.pelronor.microapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alibaba.fastjson.JSON;
import com.pelronor.microapplication.entity.CheckResourceResult;
import com.pelronor.microapplication.entity.MicResource;

import microappserver.MicroAppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class MicroApplicationTest {
    private MicroAppServer server;
    private MicroApplication app;
    private String verifyUrl;

    @Before
    public void setUp() throws Exception {
        // Port 0 leaves the choice of port to the server, and getPort reads back the port it took
        // to build the verify url.
        server = MicroAppServer.start(0, new File("stubs/microappserver"));
        verifyUrl = "http://127.0.0.1:" + server.getPort() + "/client/applet/verify";
        Application application = RuntimeEnvironment.getApplication();
        app = MicroApplication.getInstance(application);
        // The \A delimiter makes next return the whole asset at once, which is then parsed as JSON
        // for its publicKey.
        try (InputStream in = application.getAssets().open("mdconfig/microapp.json")) {
            app.setPublicKey(JSON.parseObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getString("publicKey"));
        }
    }

    @After
    public void tearDown() {
        // Each test starts its own server, so this test's server is stopped here.
        server.stop();
    }

    @Test
    public void checksDownloadsVerifiesAndUnpacksThenRefusesAForgedSignature() {
        Recorder first = new Recorder();
        app.openFE("demo", null, null, verifyUrl, "official", "1.0.0", first);
        MicResource resource = await(first.resource);
        // Nothing is installed yet, so the local check answers -1 while the server offers version
        // 2.
        assertEquals(-1, first.local.get().getResult());
        assertEquals("2", resource.getVersion());

        AtomicReference<String> path = new AtomicReference<>();
        app.startDownloadPackage(resource, downloadTo(path, new AtomicReference<Integer>()));
        // A good package is unpacked into a folder named after its version under the app's
        // resource dir, here demo/2.
        assertEquals(new File(app.getResourceDir("demo"), "2").getPath(), await(path));
        assertTrue(new File(path.get(), "widget/config.json").isFile());

        Recorder second = new Recorder();
        app.openFE("demo", null, null, verifyUrl, "official", "1.0.0", second);
        // The second check finds version 2 already installed and answers update result 0.
        assertEquals(Integer.valueOf(0), await(second.updateResult));
        assertEquals("2", second.local.get().getResourceNum());

        app.deleteResourceDir("demo");
        // With the md5 put in place of the signature, verification against the public key fails,
        // so the download answers -2 and nothing is unpacked.
        resource.setSign(resource.getMd5());
        AtomicReference<Integer> refused = new AtomicReference<>();
        app.startDownloadPackage(resource, downloadTo(new AtomicReference<String>(), refused));
        assertEquals(Integer.valueOf(-2), await(refused));
        assertFalse(new File(app.getResourceDir("demo"), "2").exists());
    }

    /**
     * Records every result code but sets the path only on result 0, so a refused download leaves
     * the path null. Progress reports are ignored.
     */
    private static MicroApplication.DownloadCallback downloadTo(final AtomicReference<String> path, final AtomicReference<Integer> code) {
        return new MicroApplication.DownloadCallback() {
            @Override
            public void onUpdateRes(int result, String msg, int type, String p, String version) {
                code.set(result);
                if (result == 0) {
                    path.set(p);
                }
            }

            @Override
            public void onUpdating(int status, Object progress, int downloadSize) {
            }
        };
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, about five seconds, and idles the main looper each
     * time so posted callbacks can run. It returns null if nothing arrives. The last idle runs
     * work posted after the value was set.
     */
    static <T> T await(AtomicReference<T> value) {
        for (int i = 0; i < 500 && value.get() == null; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
        return value.get();
    }

    /**
     * Keeps each openFE answer in its own reference, so a test can await just the one it needs.
     */
    static class Recorder implements MicroApplication.OpenFECallback {
        final AtomicReference<CheckResourceResult> local = new AtomicReference<>();
        final AtomicReference<MicResource> resource = new AtomicReference<>();
        final AtomicReference<Integer> updateResult = new AtomicReference<>();

        @Override
        public void onResourceRes(CheckResourceResult result) {
            local.set(result);
        }

        @Override
        public void onUpdateRes(int result, String msg, int type, String message, String version) {
            updateResult.set(result);
        }

        @Override
        public void onCheckRes(MicResource r) {
            resource.set(r);
        }
    }
}
