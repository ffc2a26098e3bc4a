/*
 * Checks the media, file and chooser bridge calls of a loaded root window: camera and album
 * capture, video picking, playback and recording, saving pictures, unzipping, copying, the Android
 * data tree grant, the web file chooser and image cleanup. Each test calls an md method and
 * catches the activity the engine starts through the activity shadow. It answers that activity
 * with receiveResult, then reads the page callback through PageHost. For camera calls the test
 * itself writes the image at the location given in EXTRA_OUTPUT before reporting the result.
 */
package com.pelronor.hybird.md.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;

import com.alibaba.fastjson.JSONObject;
import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.util.MDFileUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.md.engine.window.MDActivity;
import com.pelronor.mdmodule.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageHost.RecordingWebView.class)
public class MediaTest {
    private MDMainActivity activity;
    private MDWebview root;

    @Before
    public void setUp() {
        // Storage, camera and audio permissions are granted up front, so the denied paths only run
        // where a test revokes a permission again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        activity = PageHost.startMain();
        root = PageHost.window(activity, "root");
        PageHost.finishLoading(root);
        // Drops any activity starts queued so far, so the next started-for-result intent a test
        // reads is the one its own call produced.
        shadowOf(activity).clearNextStartedActivities();
    }

    /**
     * Writes a size by size solid blue JPEG at quality 100, creating parent folders first. Size 64
     * keeps it small; 400 makes a larger file for the size limit check.
     */
    private static void writeImage(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
    }

    @Test
    public void cameraPhotoComesBackAsPathAndBase64AndTooLargeAlbumPhotoIsRefused() throws Exception {
        // destinationType base64 asks for the encoded image alongside the file path.
        PageHost.call(root, "md", "getMedia", "{\"mediaType\":\"pic\",\"sourceType\":\"camera\",\"encodingType\":\"jpg\",\"destinationType\":\"base64\"}", "801");
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Places the picture inside the photo folder under the last path segment of the capture
        // intent's output URI, then reports RESULT_OK with no data intent.
        writeImage(new File(MDFileUtil.getPhotoBaseFile(activity), output.getLastPathSegment()), 64);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        JSONObject photo = PageHost.awaitData("801");
        assertTrue(new File(photo.getString("data")).isFile());
        assertFalse(photo.getString("base64Data").isEmpty());

        // Asks for png with targetWidth 100 on a 64-pixel capture. The result must be a real PNG
        // file, not a renamed JPEG.
        PageHost.call(root, "md", "getMedia", "{\"mediaType\":\"pic\",\"sourceType\":\"camera\",\"encodingType\":\"png\",\"targetWidth\":100}", "803");
        Intent pngCamera = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri pngOutput = pngCamera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writeImage(new File(MDFileUtil.getPhotoBaseFile(activity), pngOutput.getLastPathSegment()), 64);
        shadowOf(activity).receiveResult(pngCamera, Activity.RESULT_OK, null);
        File png = new File(PageHost.awaitData("803").getString("data"));
        assertTrue(png.getName().endsWith(".png"));
        // Bytes 1 to 3 of a PNG file spell PNG, right after the first signature byte.
        assertEquals("PNG", new String(java.nio.file.Files.readAllBytes(png.toPath()), 1, 3, "ISO-8859-1"));

        // A 400-pixel image picked with selectMaxSize 1 must be refused with code -2 instead of
        // being returned.
        File big = new File(MDFileUtil.getAppSdcardPath(), "big.jpg");
        writeImage(big, 400);
        PageHost.call(root, "md", "getMedia", "{\"mediaType\":\"pic\",\"sourceType\":\"album\",\"selectMaxSize\":1}", "802");
        Intent album = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, album.getAction());
        shadowOf(activity).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(big)));
        JSONObject refused = PageHost.awaitData("802");
        assertEquals(-2, refused.getIntValue("code"));
    }

    @Test
    public void albumVideoPictureSavingVideoPlayerAndAppIcon() throws Exception {
        // A 4-byte file is enough here: the reported duration of 3000 comes from the media info
        // registered with the media player shadow for that path.
        File video = new File(MDFileUtil.getAppSdcardPath(), "v.mp4");
        video.getParentFile().mkdirs();
        java.nio.file.Files.write(video.toPath(), new byte[]{0, 0, 0, 24});
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(
                org.robolectric.shadows.util.DataSource.toDataSource(video.getPath()),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
        PageHost.call(root, "md", "getMedia", "{\"mediaType\":\"video\",\"sourceType\":\"album\"}", "811");
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("video/*", pick.getType());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        JSONObject picked = PageHost.awaitData("811");
        assertEquals(video.getPath(), picked.getString("data"));
        assertEquals(3000, picked.getIntValue("duration"));
        File broken = new File(MDFileUtil.getAppSdcardPath(), "broken.mp4");
        java.nio.file.Files.write(broken.toPath(), new byte[]{0});
        // A path registered to throw IOException in the media player makes the pick fail, and the
        // callback carries the engine's error text.
        org.robolectric.shadows.ShadowMediaPlayer.addException(
                org.robolectric.shadows.util.DataSource.toDataSource(broken.getPath()), new java.io.IOException("unreadable"));
        PageHost.call(root, "md", "getMedia", "{\"mediaType\":\"video\",\"sourceType\":\"album\"}", "814");
        Intent brokenPick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(brokenPick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(broken)));
        assertTrue(PageHost.callback("814").contains("获取照片出错"));

        // startPlay needs media info registered for the URL. Idling the main looper for 2 s lets
        // the status callback arrive.
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(
                org.robolectric.shadows.util.DataSource.toDataSource("https://example.org/a.mp3"),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
        PageHost.call(root, "md", "startPlay", "{\"url\":\"https://example.org/a.mp3\"}", "815");
        org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        PageHost.assertData("{\"status\":true}", "815");
        PageHost.call(root, "md", "startPlay", "{\"path\":\"fs://broken.mp4\"}", "816");
        assertTrue(PageHost.callback("816").contains("播放文件出错"));

        // An 8x8 red PNG is sent as a base64 data URL, and code 0 in the answer means it was
        // saved.
        Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        String base64 = android.util.Base64.encodeToString(png.toByteArray(), android.util.Base64.NO_WRAP);
        PageHost.call(root, "md", "savePictureToAlbum", "{\"base64\":\"data:image/png;base64," + base64 + "\",\"format\":\"png\",\"path\":\"fs://pics/red.png\"}", "812");
        assertEquals(0, PageHost.awaitData("812").getIntValue("code"));

        // openVideo hands the URL to an ACTION_VIEW intent, which the test reads as the next
        // started activity.
        PageHost.call(root, "md", "openVideo", "{\"path\":\"https://example.org/v.mp4\"}", null);
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        assertEquals("https://example.org/v.mp4", player.getDataString());

        // getAppIcon takes no argument and answers with a url that must be an existing file.
        PageHost.call(root, "md", "getAppIcon", null, "813");
        assertTrue(new File(PageHost.awaitData("813").getString("url")).isFile());
    }

    @Test
    public void recordingStopsWithPathAndDurationAndPlayModeSwitchesOutput() {
        PageHost.call(root, "md", "startRecord", "{\"path\":\"fs://audio/a.m4a\"}", "803");
        PageHost.assertData("{\"status\":true}", "803");
        PageHost.call(root, "md", "stopRecord", null, "804");
        JSONObject stopped = PageHost.callbackData("804");
        assertEquals(new File(MDFileUtil.getAppSdcardPath(), "audio/a.m4a").getPath(), stopped.getString("path"));
        assertEquals(0, stopped.getIntValue("duration"));

        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Mode 1 turns the speakerphone off and sets MODE_IN_COMMUNICATION. Mode 0 turns the
        // speakerphone back on.
        PageHost.call(root, "md", "setPlayMode", "{\"mode\":1}", null);
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        PageHost.call(root, "md", "setPlayMode", "{\"mode\":0}", null);
        assertTrue(audio.isSpeakerphoneOn());

        // With RECORD_AUDIO denied, startRecord requests it. Answering that request with -1, the
        // value of PackageManager.PERMISSION_DENIED, makes the call report status false.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        PageHost.call(root, "md", "startRecord", "{\"path\":\"fs://audio/c.m4a\"}", "818");
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{-1});
        PageHost.idle();
        PageHost.assertData("{\"status\":false}", "818");
    }

    @Test
    public void filePathsCopiesUnzipAndAndroidDataGrant() throws Exception {
        assertEquals(MDFileUtil.getAppSdcardPath() + "/doc/a.txt", PageHost.call(root, "md", "getSchemeURLRealPath", "{\"url\":\"fs://doc/a.txt\"}", null));

        // The zip holds one nested entry, which checks that unZip recreates inner folders under
        // tarPath.
        File zip = new File(MDFileUtil.getAppSdcardPath(), "pack.zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("inner/hello.txt"));
            out.write("hello".getBytes());
            out.closeEntry();
        }
        File target = new File(MDFileUtil.getAppSdcardPath(), "unpacked");
        PageHost.call(root, "md", "unZip", "{\"sourcePath\":\"" + zip + "\",\"tarPath\":\"" + target + "\"}", "805");
        assertEquals(0, PageHost.awaitData("805").getIntValue("code"));
        assertTrue(new File(target, "inner/hello.txt").isFile());

        // getSystemFilePath copies the file under the given name, and equal lengths show the copy
        // is complete.
        PageHost.call(root, "md", "getSystemFilePath", "{\"filePath\":\"" + zip + "\",\"fileName\":\"copy.zip\"}", "806");
        assertTrue(new File(PageHost.awaitData("806").getString("path")).length() == zip.length());

        // A cancelled tree picker answers code -1. The second request must open
        // ACTION_OPEN_DOCUMENT_TREE, and a returned tree URI answers code 0.
        PageHost.call(root, "md", "requestGrantAndroidData", null, "819");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        PageHost.assertData("{\"code\":-1}", "819");
        PageHost.call(root, "md", "requestGrantAndroidData", null, "807");
        Intent tree = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, tree.getAction());
        shadowOf(activity).receiveResult(tree, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata")));
        PageHost.assertData("{\"code\":0}", "807");
    }

    @Test
    public void pageFileChooserOffersAlbumCameraAndFileAndHandsTheChoiceToThePage() throws Exception {
        // A one-element array lets the anonymous callback record what the page receives.
        final Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> page = new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                chosen[0] = value;
            }
        };
        // Opening the chooser shows a sheet with album, camera and file options. Tapping album
        // starts a picker whose result goes to the page callback.
        shadowOf(root).getWebChromeClient().onShowFileChooser(root, page, null);
        android.app.Dialog sheet = ShadowDialog.getLatestDialog();
        assertNotNull(sheet.findViewById(R.id.ll_pick_camera));
        assertNotNull(sheet.findViewById(R.id.ll_pick_file));
        sheet.findViewById(R.id.ll_pick_album).performClick();
        Intent album = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri picture = Uri.parse("content://media/external/images/media/5");
        shadowOf(activity).receiveResult(album, Activity.RESULT_OK, new Intent().setData(picture));
        assertEquals(picture, chosen[0][0]);
        // The static MDActivity.filePathCallback is null again once the page has its answer.
        assertEquals(null, MDActivity.filePathCallback);

        // With camera and storage denied, the chooser answers the page with null at once. chosen
        // is set to an empty array first, so the null proves a fresh answer.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        chosen[0] = new Uri[0];
        shadowOf(root).getWebChromeClient().onShowFileChooser(root, page, null);
        assertEquals(null, chosen[0]);
    }

    @Test
    public void deletingImagesLeavesTheSharedFolderOtherFiles() throws Exception {
        // Deleting the shared folder first checks that deleteImages runs on a missing folder
        // without failing. Afterwards only the .jpg is removed and the .db file stays.
        File shared = new File(MDFileUtil.getAppSdcardPath());
        PageHost.delete(shared);
        MDFileUtil.deleteImages(activity);
        shared.mkdirs();
        new File(shared, "a.jpg").createNewFile();
        new File(shared, "shop.db").createNewFile();
        MDFileUtil.deleteImages(activity);
        MDFileUtil.deleteCompressImages(activity);
        assertFalse(new File(shared, "a.jpg").exists());
        assertTrue(new File(shared, "shop.db").exists());
    }
}
