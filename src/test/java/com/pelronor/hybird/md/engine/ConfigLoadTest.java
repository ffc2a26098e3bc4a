/*
 * Loads the packaged widget config and module list through MDConfigLoad using the application
 * context, and pins parsed values from both.
 */
package com.pelronor.hybird.md.engine;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.pelronor.hybird.md.engine.entity.ConfigInfo;
import com.pelronor.hybird.md.engine.util.MDConfigLoad;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigLoadTest {

    @Test
    public void readsTheShippedWidgetConfigAndModuleList() {
        Context context = RuntimeEnvironment.getApplication();
        // The expected values below are those of the config packaged with the app, so changing
        // that file means changing these assertions.
        ConfigInfo config = MDConfigLoad.loadConfigInfo(context);
        assertEquals("index.html", config.defaultSrc);
        assertEquals("1.0.0", config.appInfo.version);
        assertEquals("portrait", config.appSetting.appOrientation);
        assertEquals(5, MDConfigLoad.getModuleInfo(context).size());
        // This reads the third module by index, so the test also depends on the order in which
        // getModuleInfo returns modules.
        assertEquals("com.pelronor.hybird.module.contact.Contact", MDConfigLoad.getModuleInfo(context).get(2).className);
    }
}
