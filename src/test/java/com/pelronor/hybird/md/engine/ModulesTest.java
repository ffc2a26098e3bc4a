/*
 * Drives the engine's native modules (aliPay, aliFace, contact, fileBrowser, mediaSelector)
 * through PageHost.call, which is the same dispatch a page's md call reaches. Each answer is
 * checked by reading the callback scripts that PageHost recorded. setUp starts MDMainActivity,
 * finishes the root window's page load and clears the activity starts queued during startup, so
 * each test sees only the intents its own calls launch. Answers that may arrive from another
 * thread are read with awaitData, and the rest with callbackData or callback. Activities started
 * for a result are built with Robolectric, and their results are handed back to the main activity
 * with receiveResult.
 */
package com.pelronor.hybird.md.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.luck.picture.lib.PictureSelectorActivity;
import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.util.MDFileUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.module.mdfilebrowser.FileBrowser;
import com.pelronor.mdmodule.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The RecordingWebView shadow is what fills PageHost.scripts. Without it, answered and
 * PageHost.callback find no scripts at all.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageHost.RecordingWebView.class)
public class ModulesTest {
    private MDMainActivity activity;
    private MDWebview root;

    @Before
    public void setUp() {
        // Permissions are granted before the activity is built, so they are already in place for
        // the first module call.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        activity = PageHost.startMain();
        root = PageHost.window(activity, "root");
        // Runs onPageFinished on the root window, as a real WebView would have done before its
        // page could call md.
        PageHost.finishLoading(root);
        // Drops the intents started during startup, so a later getNextStartedActivityForResult
        // returns the one launched by the test's own call.
        shadowOf(activity).clearNextStartedActivities();
    }

    /** Contact answers once per row: whether any answer to callbackId holds text. */
    private static boolean answered(String callbackId, String text) {
        for (String script : PageHost.scripts) {
            if (script.contains("md.callByMDNativie('" + callbackId + "'") && script.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void payAndAuthAnswerUnpaidAndFaceCheckAnswersNotVerified() {
        PageHost.call(root, "aliPay", "payOrder", "{\"orderInfo\":\"app_id=1&biz_content=x\"}", "901");
        // awaitData polls because the pay answer may be posted from another thread after dispatch
        // returns.
        assertEquals("6001", PageHost.awaitData("901").getString("code"));
        PageHost.call(root, "aliPay", "pay", "{\"subject\":\"茶\",\"body\":\"一杯\",\"amount\":\"0.01\",\"tradeNO\":\"T1\"}", "902");
        assertEquals("6001", PageHost.awaitData("902").getString("code"));
        PageHost.call(root, "aliPay", "auth", "{\"authUrl\":\"https://example.org/auth\",\"bizType\":0}", "903");
        assertEquals(6001, PageHost.awaitData("903").getIntValue("code"));
        // The answered code follows the static PayTask.resultStatus. The finally block puts it
        // back, so later calls and tests see the usual value again.
        PayTask.resultStatus = "6002";
        try {
            PageHost.call(root, "aliPay", "payOrder", "{\"orderInfo\":\"app_id=1&biz_content=x\"}", "900");
            assertEquals("6002", PageHost.awaitData("900").getString("code"));
        } finally {
            PayTask.resultStatus = "6001";
        }

        // getBizCode is read at once with callbackData, because its script is already recorded by
        // the time call has idled the main looper.
        PageHost.call(root, "aliFace", "getBizCode", null, "904");
        assertEquals("FACE_SDK", PageHost.callbackData("904").getString("bizCode"));
        PageHost.call(root, "aliFace", "certFace", "{\"certifyId\":\"c1\",\"url\":\"https://example.org/face\"}", "905");
        JSONObject face = PageHost.awaitData("905");
        assertEquals("6001", face.getString("resultStatus"));
        assertEquals("c1", face.getString("certifyId"));
        // Params that are not JSON still get an answer, and its text names the JSONException.
        PageHost.call(root, "aliFace", "certFace", "not json", "930");
        assertTrue(PageHost.callback("930").contains("JSONException"));
    }

    @Test
    public void contactsAndGroupsAgainstTheContactsProvider() {
        // Registers ContactsProvider under ContactsContract.AUTHORITY, so the module's resolver
        // calls for contacts and groups reach it.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        ContentValues friends = new ContentValues();
        friends.put(ContactsContract.Groups.TITLE, "Friends");
        // Friends is inserted first so that it takes group id 1, which makes the Work group
        // created next id 2, as the asserts expect.
        activity.getContentResolver().insert(ContactsContract.Groups.CONTENT_URI, friends);

        PageHost.call(root, "contact", "createGroup", "{\"groupName\":\"Work\"}", "906");
        assertEquals(2, PageHost.callbackData("906").getIntValue("groupId"));
        // Creating Work a second time with the same callbackId answers the same id 2, so
        // queryGroups below still counts only two groups.
        PageHost.call(root, "contact", "createGroup", "{\"groupName\":\"Work\"}", "906");
        assertEquals(2, PageHost.callbackData("906").getIntValue("groupId"));
        PageHost.call(root, "contact", "queryGroups", null, "907");
        assertEquals(2, PageHost.callbackData("907").getJSONArray("groups").size());
        // Phones are passed as one-key objects of label to number, and the contact goes into group
        // 1 (Friends).
        PageHost.call(root, "contact", "add", "{\"firstName\":\"三\",\"lastName\":\"张\",\"email\":\"z@example.org\",\"company\":\"MD\","
                + "\"groupId\":1,\"phones\":[{\"住宅\":\"13800000000\"},{\"工作\":\"010-1\"}]}", "908");
        PageHost.call(root, "contact", "queryByKeyword", "{\"keyword\":\"张\"}", "909");
        assertTrue(answered("909", "13800000000"));
        // callbackData reads only the newest answer for 909. contacts is one object per answer, so
        // the email is taken from that single row.
        assertEquals("z@example.org", PageHost.callbackData("909").getJSONObject("contacts").getString("email"));
        PageHost.call(root, "contact", "queryByGroupId", "{\"groupId\":1}", "910");
        assertTrue(answered("910", "张三") && answered("910", "010-1"));
        // The test takes 101 as the id the provider gave the added contact. Id 999 matches
        // nothing, and the check only needs the 101 row to be answered.
        PageHost.call(root, "contact", "query", "{\"ids\":[999,101]}", "911");
        assertTrue(answered("911", "z@example.org"));

        // An update carrying only an id still produces a callback, though its content is not
        // checked here.
        PageHost.call(root, "contact", "update", "{\"id\":101}", "912");
        assertTrue(PageHost.callback("912") != null);
        PageHost.call(root, "contact", "update", "{\"id\":101,\"firstName\":\"张三丰\",\"email\":\"new@example.org\",\"company\":\"MD\",\"note\":\"n\","
                + "\"phones\":[{\"住宅\":\"13900000000\"},{\"工作\":\"010-2\"}]}", "912");
        // The move to group 2 is verified through the keyword query below, which must report
        // groupId 2 and the new phones.
        PageHost.call(root, "contact", "move", "{\"id\":101,\"groupId\":2}", "914");
        PageHost.call(root, "contact", "queryByKeyword", "{\"keyword\":\"张三丰\"}", "913");
        assertTrue(answered("913", "13900000000") && answered("913", "010-2"));
        assertEquals(2, PageHost.callbackData("913").getJSONObject("contacts").getIntValue("groupId"));
        PageHost.call(root, "contact", "queryByGroupId", "{\"groupId\":2}", "915");
        assertTrue(answered("915", "张三丰"));

        PageHost.call(root, "contact", "delete", "{\"ids\":[101]}", "916");
        // The earlier scripts are cleared, so the negative check below can only see answers given
        // after the delete.
        PageHost.scripts.clear();
        PageHost.call(root, "contact", "queryByKeyword", "{\"keyword\":\"张\"}", "917");
        assertTrue(!answered("917", "13900000000"));
        PageHost.call(root, "contact", "deleteGroup", "{\"groupId\":2}", "918");
        // deleteGroup's answer must contain true for group 2.
        assertTrue(answered("918", "true"));

        // select starts an ACTION_PICK activity for a result. No result is fed back, so only the
        // launched intent is checked.
        PageHost.call(root, "contact", "select", null, "919");
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
    }

    @Test
    public void fileBrowserAnswersThePickedFileAndBackAnswersNone() throws Exception {
        File dir = new File(MDFileUtil.getAppSdcardPath(), "docs");
        dir.mkdirs();
        new File(dir, "a.txt").createNewFile();
        PageHost.call(root, "fileBrowser", "open", "{\"path\":\"fs://docs\"}", "920");
        Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
        FileBrowser browser = Robolectric.buildActivity(FileBrowser.class, open).setup().get();
        ListView list = (ListView) browser.findViewById(R.id.lv_files);
        // Row position 1 (id 1) is taken as a.txt's row. Clicking a file finishes the browser with
        // a result.
        list.performItemClick(null, 1, 1);
        assertTrue(browser.isFinishing());
        // Feeds the browser's result code and intent back to the main activity, as the system
        // would when the browser closes.
        shadowOf(activity).receiveResult(open, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
        // The picked file reaches the page as its absolute path in url.
        assertEquals(new File(dir, "a.txt").getAbsolutePath(), PageHost.callbackData("920").getString("url"));

        // Scripts are cleared, so the null check below only sees what this second run produced.
        PageHost.scripts.clear();
        PageHost.call(root, "fileBrowser", "open", "{\"path\":\"fs://docs\"}", "921");
        Intent again = shadowOf(activity).getNextStartedActivityForResult().intent;
        FileBrowser back = Robolectric.buildActivity(FileBrowser.class, again).setup().get();
        back.onBackPressed();
        shadowOf(activity).receiveResult(again, shadowOf(back).getResultCode(), shadowOf(back).getResultIntent());
        // Leaving with back yields no callback script at all for 921.
        assertNull(PageHost.callback("921"));
    }

    @Test
    public void mediaSelectorHandsBackPickedMediaAndCompressesWithinTheSize() throws Exception {
        File picture = new File(MDFileUtil.getAppSdcardPath(), "p.jpg");
        picture.getParentFile().mkdirs();
        // A 600×600 bitmap with every third pixel set to a varying colour. This keeps the
        // quality-100 JPEG large, so the 20 KB limit used later forces real compression.
        Bitmap bitmap = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 600; x += 3) {
            for (int y = 0; y < 600; y += 3) {
                bitmap.setPixel(x, y, Color.rgb(x % 256, y % 256, (x * y) % 256));
            }
        }
        try (OutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }

        // mediaStyle 1 with selectNum 1, and isGetPathBase64 set, so the answer also carries
        // base64 data in mediaPathBase64.
        PageHost.call(root, "mediaSelector", "open", "{\"mediaStyle\":1,\"selectNum\":1,\"isGetPathBase64\":true}", "922");
        Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
        PictureSelectorActivity selector = Robolectric.buildActivity(PictureSelectorActivity.class, open).setup().get();
        // PictureSelectorActivity itself starts the system ACTION_GET_CONTENT picker. The test
        // answers that picker with the file's Uri.
        Intent system = shadowOf(selector).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, system.getAction());
        shadowOf(selector).receiveResult(system, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        JSONObject picked = PageHost.awaitData("922");
        assertTrue(picked.getBooleanValue("status"));
        // The same byte length shows the path handed back refers to the picked file's content,
        // unchanged by recompression.
        assertEquals(picture.length(), new File(picked.getJSONArray("mediaPath").getString(0)).length());
        assertTrue(picked.getJSONArray("mediaPathBase64").getString(0).length() > 100);

        // maxDataSize 20 is checked against 20 * 1024 bytes, so the test reads it as kilobytes.
        PageHost.call(root, "mediaSelector", "compress", "{\"path\":\"fs://p.jpg\",\"maxDataSize\":20}", "923");
        JSONObject compressed = PageHost.awaitData("923");
        assertEquals(1, compressed.getIntValue("status"));
        File small = new File(compressed.getString("mediaPath"));
        // The result must be both smaller than the source and within 20 KB, e.g. under 20480
        // bytes.
        assertTrue(small.length() < picture.length() && small.length() <= 20 * 1024);
        // A missing source file answers with text naming FileNotFoundException, even with crop and
        // size options given.
        PageHost.call(root, "mediaSelector", "compress", "{\"path\":\"fs://none.jpg\",\"width\":10,\"height\":10,\"isCrop\":true}", "924");
        assertTrue(PageHost.callback("924").contains("FileNotFoundException"));

        // With selectNum 2, the system picker's intent must carry EXTRA_ALLOW_MULTIPLE set to
        // true.
        PageHost.call(root, "mediaSelector", "open", "{\"mediaStyle\":1,\"selectNum\":2}", "925");
        Intent two = shadowOf(activity).getNextStartedActivityForResult().intent;
        PictureSelectorActivity twoSelector = Robolectric.buildActivity(PictureSelectorActivity.class, two).setup().get();
        assertTrue(shadowOf(twoSelector).getNextStartedActivityForResult().intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    }
}
