/*
 * Turns a Uri into a local file path. File URIs give their path directly, media-provider document
 * URIs are rewritten to the matching MediaStore content URI, and any other content URI is queried
 * for its _data column. Every other scheme, and any failed lookup, yields null.
 */
package com.pelronor.hybird.md.engine.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * uri 对应的文件路径：file 的路径，媒体库与文档中媒体的 _data 列；找不到为 null
 */
public class MDUriUtils {

    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (DocumentsContract.isDocumentUri(context, uri)
                && "com.android.providers.media.documents".equals(uri.getAuthority())) {
            // Document ids have the form type:id, e.g. "video:42" selects the video table and row
            // 42; any type other than video or audio is looked up among images.
            String[] split = DocumentsContract.getDocumentId(uri).split(":");
            Uri base = "video".equals(split[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    : "audio".equals(split[0]) ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            return dataColumn(context, ContentUris.withAppendedId(base, Long.parseLong(split[1])));
        }
        if ("content".equals(uri.getScheme())) {
            return dataColumn(context, uri);
        }
        return null;
    }

    private static String dataColumn(Context context, Uri uri) {
        // try-with-resources closes the cursor after the read, and it accepts a null cursor from
        // query.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            // Runtime errors from the provider are logged and the result becomes null.
            MDModlueUtil.log("读取文件路径失败：" + e.getMessage());
        }
        return null;
    }
}
