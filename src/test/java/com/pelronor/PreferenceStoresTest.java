/*
 * Robolectric tests run against the emulated application context. They check that the public and
 * private preference stores keep values of the same key apart and clear independently, that a key
 * removed before its queued write lands stays absent in the backing MDSharedPreference, and that a
 * null versionName reads as an empty string every time.
 */
package com.pelronor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.pelronor.hybird.md.engine.util.MDSharedPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceStoresTest {

    @Test
    public void publicAndPrivateStoresAreKeptApart() {
        Context context = RuntimeEnvironment.getApplication();
        WdgVersionStore publicStore = WdgVersionStore.getInstance(context);
        WdgPreferenceManager privateStore = WdgPreferenceManager.getInstance(context);

        publicStore.putString(context, "name", "public value");
        // The same key "name" goes into both stores. The last argument true selects the private
        // store.
        privateStore.putString(context, "name", "private value", true);
        assertEquals("public value", publicStore.getString(context, "name"));
        assertEquals("private value", privateStore.getString(context, "name", true));

        // Clearing the private store must leave the public value under the same key untouched.
        privateStore.removeAll(context, true);
        assertNull(privateStore.getString(context, "name", true));
        assertEquals("public value", publicStore.getString(context, "name"));

        publicStore.removeString(context, "name");
        assertNull(publicStore.getString(context, "name"));
    }

    @Test
    public void aValueRemovedBeforeItsQueuedWriteStaysRemoved() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceCache cache = new PreferenceCache(context);
        cache.init(1, 10, 10);
        cache.putString("k", "v");
        cache.removeString("k");
        // Waits so that any write still queued by the cache has run before the backing store is
        // read. Without the wait, the check could pass before a stale write lands.
        Thread.sleep(300);
        assertNull(new MDSharedPreference(context).get(context, "k"));
    }

    @Test
    public void aMissingVersionNameIsReadAsEmptyEachTime() {
        Context context = RuntimeEnvironment.getApplication();
        // Forces the package's versionName to null in the emulated package manager.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = null;
        assertEquals("", AgentInfoHelper.getVersionName(context));
        // Called a second time so that a value kept from the first call is checked as well.
        assertEquals("", AgentInfoHelper.getVersionName(context));
    }
}
