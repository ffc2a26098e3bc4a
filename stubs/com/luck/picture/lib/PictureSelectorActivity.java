/*
 * Stand-in for PictureSelector 2.x's picking screen (see PictureSelector): it opens the system's
 * camera or picker, copies what was chosen into the app's cache and answers with LocalMedia, by
 * result and by the broadcast com.pelronor.mdMediaSelector to this app.
 */
package com.luck.picture.lib;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class PictureSelectorActivity extends Activity {
    static final String EXTRA_MIME_TYPE = "mimeType";
    static final String EXTRA_CAMERA = "camera";
    static final String EXTRA_MAX = "maxSelectNum";
    static final String EXTRA_MULTIPLE = "multiple";
    static final String EXTRA_SUFFIX = "suffix";
    public static final String BROADCAST_ACTION = "com.pelronor.mdMediaSelector";
    private static final int PICK = 1;

    private File captured;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int mimeType = getIntent().getIntExtra(EXTRA_MIME_TYPE, 0);
        Intent pick;
        if (getIntent().getBooleanExtra(EXTRA_CAMERA, false)) {
            String suffix = getIntent().getStringExtra(EXTRA_SUFFIX);
            captured = new File(new File(getCacheDir(), "picture"), System.currentTimeMillis()
                    + (mimeType == 2 ? ".mp4" : suffix == null ? ".jpg" : suffix.toLowerCase()));
            captured.getParentFile().mkdirs();
            pick = new Intent(mimeType == 2 ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
            pick.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".fileProvider", captured));
            pick.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType(mimeType == 1 ? "image/*" : mimeType == 2 ? "video/*" : mimeType == 3 ? "audio/*" : "*/*");
            pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, getIntent().getBooleanExtra(EXTRA_MULTIPLE, false));
        }
        startActivityForResult(pick, PICK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        ArrayList<LocalMedia> media = new ArrayList<>();
        if (captured != null) {
            media.add(new LocalMedia(captured.getAbsolutePath()));
        } else if (data != null) {
            int max = getIntent().getIntExtra(EXTRA_MAX, 1);
            ClipData clips = data.getClipData();
            if (clips != null) {
                // The system picker does not know the limit, so the user can choose more files
                // than allowed and the extras are silently dropped here; the library's own picker
                // stops selection at the limit instead.
                for (int i = 0; i < clips.getItemCount() && media.size() < max; i++) {
                    addCopy(clips.getItemAt(i).getUri(), media);
                }
            } else if (data.getData() != null) {
                addCopy(data.getData(), media);
            }
        }
        Intent result = new Intent(BROADCAST_ACTION).setPackage(getPackageName())
                .putExtra(PictureSelector.EXTRA_RESULT_SELECTION, media);
        sendBroadcast(result);
        setResult(RESULT_OK, result);
        finish();
    }

    private void addCopy(Uri uri, ArrayList<LocalMedia> media) {
        String name = uri.getLastPathSegment() == null ? "media" : new File(uri.getLastPathSegment()).getName();
        File copy = new File(new File(getCacheDir(), "picture"), System.currentTimeMillis() + "_" + name);
        copy.getParentFile().mkdirs();
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            int n;
            while (in != null && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            media.add(new LocalMedia(copy.getAbsolutePath()));
        } catch (IOException e) {
            copy.delete();
        }
    }
}
