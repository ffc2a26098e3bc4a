/*
 * Starts the main activity under the recording web view shadow and checks four things about the
 * root window. It loads the bundled index page exactly once, with cross-origin and file access
 * from file URLs both off. Finishing the load then injects the bootstrap script and the call that
 * sets the window name.
 */
package com.pelronor.hybird.md.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.pelronor.JsBootstrap;
import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageHost.RecordingWebView.class)
public class EngineStartTest {

    @Test
    public void launcherOpensRootWindowWithDefaultSrcAndInjectsMd() {
        MDMainActivity activity = PageHost.startMain();
        MDWebview root = PageHost.window(activity, "root");
        String loaded = shadowOf(root).getLastLoadedUrl();
        assertEquals("file:///android_asset/widget/index.html", loaded);
        // Only one load is recorded in PageHost.loads, so startup loads the root window just once.
        assertEquals(1, PageHost.loads.size());
        assertTrue(!root.getSettings().getAllowUniversalAccessFromFileURLs() && !root.getSettings().getAllowFileAccessFromFileURLs());

        PageHost.finishLoading(root);
        assertTrue(PageHost.scripts.contains(JsBootstrap.bootstrapScript));
        assertTrue(PageHost.scripts.contains("md.setmdpinfo('winName','root')"));
        System.out.println("loaded " + loaded + " in window root; window.md injected");
    }
}
