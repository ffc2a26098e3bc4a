/*
 * Drives the md bridge of the main activity's root window through PageHost: preferences, named
 * SQLite databases, location fixes and conversions, reverse geocoding, and a refused location
 * permission. Each test starts the activity again and finishes loading the root page before making
 * any call. Synchronous results come back from PageHost.call. Asynchronous ones are read
 * afterwards by callback id through PageHost.callback, callbackData, awaitData or assertData, so
 * each id is only used once within a test.
 */
package com.pelronor.hybird.md.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.util.LocationConverterUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import geocoder.GeocoderServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageHost.RecordingWebView.class)
public class DataTest {
    private MDMainActivity activity;
    private MDWebview root;

    @Before
    public void setUp() {
        activity = PageHost.startMain();
        root = PageHost.window(activity, "root");
        // Loading must finish before the bridge calls below are made.
        PageHost.finishLoading(root);
    }

    /**
     * Calls without a callback id and returns the method's direct result, which is null when there
     * is nothing to return.
     */
    private String md(String method, String json) {
        return PageHost.call(root, "md", method, json, null);
    }

    @Test
    public void publicAndMicroAppPrefsAreSetReadKeptApartAndRemoved() {
        assertEquals("v", md("setPrefs", "{\"key\":\"k\",\"value\":\"v\"}"));
        // An object value is stored and returned as JSON text, not as a string.
        assertEquals("{\"a\":1}", md("setPrefs", "{\"key\":\"o\",\"value\":{\"a\":1}}"));
        // The micro-app store is separate: key k holds "m" there while the public store still
        // holds "v" under the same key.
        assertEquals("m", md("setmPrefs", "{\"key\":\"k\",\"value\":\"m\"}"));
        assertEquals("v", md("getPrefs", "{\"key\":\"k\"}"));
        assertEquals("m", md("getmPrefs", "{\"key\":\"k\"}"));
        md("removemPrefs", "{\"key\":\"k\"}");
        assertNull(md("getmPrefs", "{\"key\":\"k\"}"));
        assertEquals("v", md("getPrefs", "{\"key\":\"k\"}"));
        md("removePrefs", "{\"key\":\"k\"}");
        assertNull(md("getPrefs", "{\"key\":\"k\"}"));
        assertEquals("{\"a\":1}", md("getPrefs", "{\"key\":\"o\"}"));
        // With null arguments removePrefs clears the whole public store, which is why the object
        // key "o" reads back null afterwards.
        md("removePrefs", null);
        assertNull(md("getPrefs", "{\"key\":\"o\"}"));
    }

    @Test
    public void databaseRunsStatementsTransactionsAndQueriesAndReportsBadSql() {
        assertEquals("{\"status\":true}", md("openDatabase", "{\"name\":\"shop\"}"));
        md("executeSql", "{\"name\":\"shop\",\"sql\":\"CREATE TABLE item (id INTEGER PRIMARY KEY, name TEXT, price REAL)\"}");
        assertEquals("{\"status\":true}", md("executeSql", "{\"name\":\"shop\",\"sql\":\"INSERT INTO item (name, price) VALUES ('tea', 2.5)\"}"));
        assertEquals("{\"status\":true}", md("transaction", "{\"name\":\"shop\",\"operation\":\"begin\"}"));
        // The DELETE runs inside the transaction begun above, so the rollback restores the tea row
        // that the select then finds.
        md("executeSql", "{\"name\":\"shop\",\"sql\":\"DELETE FROM item\"}");
        md("transaction", "{\"name\":\"shop\",\"operation\":\"rollback\"}");
        JSONObject rows = JSON.parseObject(md("selectSql", "{\"name\":\"shop\",\"sql\":\"SELECT * FROM item\"}"));
        assertTrue(rows.getBooleanValue("status"));
        assertEquals("tea", rows.getJSONArray("data").getJSONObject(0).getString("name"));
        assertEquals(2.5, rows.getJSONArray("data").getJSONObject(0).getDoubleValue("price"), 0.001);

        // A failing statement answers status false, with a msg carrying the SQLite error text,
        // which names the missing table.
        JSONObject bad = JSON.parseObject(md("executeSql", "{\"name\":\"shop\",\"sql\":\"INSERT INTO nothing VALUES (1)\"}"));
        assertEquals(false, bad.getBoolean("status"));
        assertTrue(bad.getString("msg").contains("nothing"));
        assertEquals("{\"status\":true}", md("closeDatabase", "{\"name\":\"shop\"}"));
        // Once the database is closed, queries on that name fail rather than reopening it.
        assertEquals(false, JSON.parseObject(md("selectSql", "{\"name\":\"shop\",\"sql\":\"SELECT 1\"}")).getBoolean("status"));

        // The file-backed variants need storage permissions and answer only through their callback
        // ids.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PageHost.call(root, "md", "openDatabaseAsyn", "{\"name\":\"shop\",\"path\":\"fs://db/shop.db\"}", "601");
        PageHost.assertData("{\"status\":true}", "601");
        PageHost.call(root, "md", "closeDatabaseAsyn", "{\"name\":\"shop\",\"path\":\"fs://db/shop.db\"}", "602");
        PageHost.assertData("{\"status\":true}", "602");
    }

    @Test
    public void locationsInEachDatumAddressAndLocationOff() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager shadowLm = shadowOf(lm);
        shadowLm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.9);
        here.setLongitude(116.4);
        here.setTime(System.currentTimeMillis());
        // No last known fix has been set yet, so the answer is code -1; the fix is installed only
        // after this call.
        PageHost.call(root, "md", "getLastKnownLocation", "{}", "602");
        assertEquals(-1, PageHost.callbackData("602").getIntValue("code"));
        shadowLm.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        // The expected values come from LocationConverterUtil itself: lat is the GCJ-02 latitude,
        // WGS84lat is the raw 39.9, and encryptloc is the Base64 of "lon,lat" after conversion.
        PageHost.call(root, "md", "getLastKnownLocation", "{\"locType\":\"GCJ02\",\"isEncryptLoc\":true}", "603");
        JSONObject known = PageHost.callbackData("603");
        LocationConverterUtil.LatLng gcj = LocationConverterUtil.wgs84ToGcj02(new LocationConverterUtil.LatLng(39.9, 116.4));
        assertEquals(gcj.getLatitude(), known.getDoubleValue("lat"), 1e-9);
        assertEquals(39.9, known.getDoubleValue("WGS84lat"), 1e-9);
        assertEquals(android.util.Base64.encodeToString((gcj.getLongitude() + "," + gcj.getLatitude()).getBytes(), android.util.Base64.NO_WRAP),
                known.getString("encryptloc"));

        PageHost.call(root, "md", "bd09ToWgs84", "{\"lat\":39.9,\"lon\":116.4}", "604");
        LocationConverterUtil.LatLng wgs = LocationConverterUtil.bd09ToWgs84(new LocationConverterUtil.LatLng(39.9, 116.4));
        assertEquals(wgs.getLongitude(), PageHost.callbackData("604").getDoubleValue("WGS84lon"), 1e-9);

        // With autoStop false every new fix answers callback 605 again, so the later read sees the
        // second fix overwrite the first.
        PageHost.call(root, "md", "startLocation", "{\"autoStop\":false,\"accuracy\":\"10m\"}", "605");
        Location moved = new Location(LocationManager.GPS_PROVIDER);
        moved.setLatitude(31.2);
        moved.setLongitude(121.5);
        shadowLm.simulateLocation(moved);
        PageHost.idle();
        assertEquals(31.2, PageHost.callbackData("605").getDoubleValue("latitude"), 1e-9);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PageHost.call(root, "md", "getDeviceIdAsync", null, "608");
        PageHost.call(root, "md", "getLocation", "{}", "611");
        // This advances the main looper's clock by two seconds before the next fix, and that fix
        // is stamped with the current elapsed-realtime value.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        moved.setLatitude(31.3);
        moved.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowLm.simulateLocation(moved);
        PageHost.idle();
        assertEquals(31.3, PageHost.callbackData("605").getDoubleValue("latitude"), 1e-9);
        PageHost.call(root, "md", "stopLocation", null, null);

        // Port 0 lets the geocoder server pick a free port. The HTTPS proxy properties send
        // requests through it, and its socket factory accepts its certificate; the finally block
        // undoes all three.
        GeocoderServer geocoder = GeocoderServer.start(0);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(geocoder.getPort()));
        javax.net.ssl.SSLSocketFactory sockets = javax.net.ssl.HttpsURLConnection.getDefaultSSLSocketFactory();
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(geocoder.trustingSocketFactory());
        try {
            PageHost.call(root, "md", "getAddress", "{\"latitude\":31.23,\"longitude\":121.47}", "606");
            // The answer arrives later, so this polls with up to 300 rounds of looper idling and
            // sleeping until callback 606 is recorded.
            for (int i = 0; i < 300 && PageHost.callback("606") == null; i++) {
                PageHost.idle();
                MicroAppsTest.sleep();
            }
            JSONObject address = PageHost.callbackData("606");
            assertEquals("上海市黄浦区人民大道200号", address.getString("address"));
            assertEquals("黄浦区", address.getJSONObject("component").getString("district"));
            // No coordinates (location=NaN,NaN): no address is made up for the page, which gets an error.
            PageHost.call(root, "md", "getAddress", "{}", "609");
            PageHost.call(root, "md", "getAddress", "{\"latitude\":39.9,\"longitude\":116.4}", "610");
            assertEquals("东城区", PageHost.awaitData("610").getJSONObject("component").getString("district"));
            // These extra rounds give the request without coordinates time to answer; its recorded
            // callback text starts with null data.
            for (int i = 0; i < 50; i++) {
                PageHost.idle();
                MicroAppsTest.sleep();
            }
            assertTrue(PageHost.callback("609").startsWith("null,"));
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
            javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(sockets);
            geocoder.stop();
        }

        // With both providers off, getLocation shows the dialog asking to open location settings,
        // and locationServicesEnabled reports "false".
        shadowLm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowLm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        PageHost.call(root, "md", "getLocation", "{}", "607");
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("本应用需要开启位置服务，是否去设置界面开启位置服务？",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("false", md("locationServicesEnabled", "{}"));
    }

    @Test
    public void refusedLocationPermissionAnswersNothing() {
        PageHost.call(root, "md", "getLastKnownLocation", "{}", "608");
        shadowOf(activity).getLastRequestedPermission();
        // Both permissions are answered with -1 (PERMISSION_DENIED), so the bridge must record
        // nothing for callback 608.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{-1, -1});
        PageHost.idle();
        assertNull(PageHost.callback("608"));
    }
}
