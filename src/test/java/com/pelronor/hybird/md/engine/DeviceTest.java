/*
 * Checks the md bridge's device, communication, app-control, permission and cookie methods against
 * the main activity's root window. Phone-state and storage permissions are granted before the
 * activity starts. Any activity launches made during startup are then cleared, so started()
 * returns only the intents a test's own calls produce, in the order they were made. Results are
 * read either from PageHost.call directly or later by callback id.
 */
package com.pelronor.hybird.md.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.webkit.CookieManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.util.MDFileUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageHost.RecordingWebView.class)
public class DeviceTest {
    private MDMainActivity activity;
    private MDWebview root;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = PageHost.startMain();
        root = PageHost.window(activity, "root");
        PageHost.finishLoading(root);
        // Without this, the first started() in a test could return an intent from startup instead
        // of the one under test.
        shadowOf(activity).clearNextStartedActivities();
    }

    private String md(String method, String json, String callbackId) {
        return PageHost.call(root, "md", method, json, callbackId);
    }

    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void deviceIdentifiersAndState() {
        String id = md("getDeviceId", null, "701");
        assertFalse(id.isEmpty());
        assertNotNull(md("deviceId", null, null));
        // The UUID form is 32 characters and stays the same on a second call.
        String uuid = md("getDeviceByUUId", null, null);
        assertEquals(32, uuid.length());
        assertEquals(uuid, md("getDeviceByUUId", null, null));
        // deviceName reads the bluetooth_name secure setting, so the value written here is what
        // comes back.
        Settings.Secure.putString(activity.getContentResolver(), "bluetooth_name", "我的手机");
        assertEquals("我的手机", md("deviceName", null, null));
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        // devices answers both directly and through callback 709 with the same androidId.
        assertEquals("a1b2", JSON.parseObject(md("devices", null, "709")).getString("androidId"));
        assertEquals("a1b2", PageHost.callbackData("709").getString("androidId"));
        assertEquals("false", md("isDeveloperModel", null, null));
        Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.ADB_ENABLED, 1);
        assertEquals("true", md("isAdbEnable", null, null));
        assertEquals("false", md("getPrivacyGrantStatus", null, null));

        md("getDeviceIdAsync", null, "702");
        String asyncId = PageHost.callbackData("702").getString("deviceId");
        assertFalse(asyncId.isEmpty());
        // A second asynchronous read yields the same id as the first.
        md("getDeviceIdAsync", null, "703");
        assertEquals(asyncId, PageHost.callbackData("703").getString("deviceId"));
        md("getIpAddress", null, "704");
        assertTrue(PageHost.callbackData("704").containsKey("code"));
        md("getApn", null, "705");
        assertEquals(0, PageHost.callbackData("705").getIntValue("code"));
        md("getDeviceInfo", "{}", "706");
        assertEquals(android.os.Build.VERSION.RELEASE, PageHost.callbackData("706").getString("versionRelease"));
        // With no active network, getApn's code drops from 0 to -1.
        shadowOf((android.net.ConnectivityManager) activity.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        md("getApn", null, "710");
        assertEquals(-1, PageHost.callbackData("710").getIntValue("code"));
        // deviceId still answers after READ_PHONE_STATE is denied.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        assertNotNull(md("deviceId", null, null));
    }

    @Test
    public void dialerSmsAndMail() throws Exception {
        // call opens the dialer with the number already entered; it does not place the call.
        md("call", "{\"number\":\"10086\"}", null);
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());

        // Without silent, sms opens a compose screen with the body in sms_body. With silent and
        // SEND_SMS granted, it sends through SmsManager and answers status true.
        md("sms", "{\"numbers\":[\"10086\"],\"text\":\"你好\"}", null);
        Intent compose = started();
        assertEquals("smsto:10086", compose.getDataString());
        assertEquals("你好", compose.getStringExtra("sms_body"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        md("sms", "{\"numbers\":[\"10010\"],\"text\":\"后台\",\"silent\":true}", "706");
        assertEquals("10010", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        PageHost.assertData("{\"status\":true}", "706");

        File attachment = new File(MDFileUtil.getAppSdcardPath(), "note.txt");
        attachment.getParentFile().mkdirs();
        java.nio.file.Files.write(attachment.toPath(), "hi".getBytes());
        md("mail", "{\"recipients\":[\"a@b.c\"],\"subject\":\"主题\",\"body\":\"正文\",\"attachments\":[\"fs://note.txt\"]}", null);
        Intent mail = started();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("a@b.c", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        ArrayList<Uri> streams = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("content", streams.get(0).getScheme());
        assertEquals("com.pelronor.mdmodule.fileProvider", streams.get(0).getAuthority());
        assertEquals("message/rfc822", mail.getType());
        // With null arguments mail still starts a send intent.
        md("mail", null, null);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, started().getAction());
    }

    @Test
    public void appControl() {
        // The test app's own package counts as installed.
        assertEquals("true", md("appIsInstalled", "{\"appBundle\":\"com.pelronor.mdmodule\"}", null));
        assertEquals("false", md("appIsInstalled", "{\"appBundle\":\"no.such.app\"}", null));
        md("installApp", "{\"appUri\":\"fs://apk/new.apk\"}", null);
        Intent install = started();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // For a package that is missing, openApp answers 707 with a message containing "应用未安装".
        md("openApp", "{\"androidPkg\":\"no.such.app\"}", "707");
        assertTrue(PageHost.callback("707").contains("应用未安装"));
        md("forwardToSettings", null, "708");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started().getAction());
        assertEquals(0, PageHost.callbackData("708").getIntValue("code"));
        // The arguments' JSON text is set as the "result" extra with RESULT_OK.
        md("setAppResult", "{\"token\":\"x\"}", null);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("{\"token\":\"x\"}", shadowOf(activity).getResultIntent().getStringExtra("result"));
        // rebootApp launches MDMainActivity again, and closeApp finishes the current activity.
        md("rebootApp", null, null);
        assertEquals(MDMainActivity.class.getName(), started().getComponent().getClassName());
        md("moveTaskToBack", null, null);
        md("closeApp", null, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void apiPermissionsAgainstThePackagedSettings() {
        // Codes seen here: -1 when a permission is missing, listed in permissList; -2 for the
        // CALENDAR type and READ_CALENDAR; -3 for an unknown type; 0 for READ_PHONE_STATE, which
        // setUp granted.
        md("checkApiPermiss", "{\"type\":[\"CAMERA\"]}", "709");
        JSONObject missing = PageHost.callbackData("709");
        assertEquals(-1, missing.getIntValue("code"));
        assertEquals(Manifest.permission.CAMERA, missing.getJSONArray("permissList").getString(0));
        md("checkApiPermiss", "{\"type\":[\"CALENDAR\"]}", "710");
        assertEquals(-2, PageHost.callbackData("710").getIntValue("code"));
        md("checkApiPermiss", "{\"type\":[\"TELEPORT\"]}", "711");
        assertEquals(-3, PageHost.callbackData("711").getIntValue("code"));
        md("checkApiPermiss", "{\"permissList\":[\"android.permission.READ_CALENDAR\"]}", "712");
        assertEquals(-2, PageHost.callbackData("712").getIntValue("code"));
        md("checkApiPermiss", "{\"permissList\":[\"android.permission.READ_PHONE_STATE\"]}", "713");
        assertEquals(0, PageHost.callbackData("713").getIntValue("code"));

        md("requireApiPermiss", "{\"type\":[\"CAMERA\"]}", "714");
        // A grant result of 0 (PERMISSION_GRANTED) makes requireApiPermiss answer status true.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{0});
        PageHost.assertData("{\"status\":true}", "714");

        // Type 0 adds to the not-required list, type 1 reads it and type 2 removes from it; while
        // RECORD_AUDIO is listed, requireApiPermiss answers status false.
        md("setNotRequireApiPermiss", "{\"type\":0,\"permissList\":[\"android.permission.RECORD_AUDIO\"]}", "715");
        md("setNotRequireApiPermiss", "{\"type\":1}", "716");
        assertEquals("android.permission.RECORD_AUDIO", PageHost.callbackData("716").getJSONArray("permissList").getString(0));
        md("requireApiPermiss", "{\"permissList\":[\"android.permission.RECORD_AUDIO\"]}", "717");
        assertEquals(false, PageHost.callbackData("717").getBoolean("status"));
        md("setNotRequireApiPermiss", "{\"type\":2,\"permissList\":[\"android.permission.RECORD_AUDIO\"]}", "718");
        md("setNotRequireApiPermiss", "{\"type\":1}", "719");
        assertEquals(0, PageHost.callbackData("719").getJSONArray("permissList").size());
    }

    @Test
    public void cookiesAreRemoved() {
        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie("http://example.org", "a=1");
        assertNotNull(cookies.getCookie("http://example.org"));
        // removeAllCookie and cleanCookie each clear cookies, so both reads afterwards are null.
        md("removeAllCookie", null, null);
        assertNull(cookies.getCookie("http://example.org"));
        cookies.setCookie("http://example.org", "b=2");
        md("cleanCookie", null, null);
        assertNull(cookies.getCookie("http://example.org"));
    }
}
