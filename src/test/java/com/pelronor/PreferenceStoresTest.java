package com.pelronor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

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
        privateStore.putString(context, "name", "private value", true);
        assertEquals("public value", publicStore.getString(context, "name"));
        assertEquals("private value", privateStore.getString(context, "name", true));

        privateStore.removeAll(context, true);
        assertNull(privateStore.getString(context, "name", true));
        assertEquals("public value", publicStore.getString(context, "name"));

        publicStore.removeString(context, "name");
        assertNull(publicStore.getString(context, "name"));
    }
}
