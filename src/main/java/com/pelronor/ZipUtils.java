/*
 * Reads and unpacks zip archives in three independent ways. readZipEntry returns the text of one
 * entry straight out of a zip in the app's assets. unzipWidget unpacks the bundled widget.zip into
 * the release widget folder. unzip extracts a zip file on disk with zip4j, optionally with a
 * password.
 */
package com.pelronor;

import android.content.Context;

import com.pelronor.hybird.md.engine.util.MDConfigLoad;
import com.pelronor.hybird.md.engine.util.MDFileUtil;
import com.pelronor.microapplication.MicroApplication;
import com.pelronor.microapplication.utils.DefaultZip;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The bundled widget.zip (entry widget/config.json) and zip files of the pages.
 */
public class ZipUtils {
    private static final String WIDGET_ZIP = "widget.zip";

    /**
     * The text of one entry of a zip in assets, or null when the entry is missing.
     */
    public static String readZipEntry(Context context, String assetZip, String entryName) throws IOException {
        try (ZipInputStream in = new ZipInputStream(context.getAssets().open(assetZip))) {
            ZipEntry entry;
            // Entries are scanned in stored order, and the first entry whose full path inside the
            // zip matches wins, for example widget/config.json.
            while ((entry = in.getNextEntry()) != null) {
                if (entry.getName().equals(entryName)) {
                    // The stream is positioned at the matched entry's data, so decoding reads only
                    // that entry before try-with-resources closes the zip.
                    return MDConfigLoad.decodeInputStream(in);
                }
            }
        }
        return null;
    }

    /**
     * Unpacks the bundled widget.zip so that its widget folder becomes the release widget of
     * rVersion (the default folder when null); clean first removes the widget there.
     */
    public static boolean unzipWidget(Context context, String rVersion, boolean clean) throws IOException {
        File widget = MDFileUtil.getRealseWidgetPath(context, rVersion);
        // Clearing first stops files left over from an earlier widget, but absent from the zip,
        // from surviving the unpack.
        if (clean) {
            MicroApplication.deleteFile(widget);
        }
        try (InputStream in = context.getAssets().open(WIDGET_ZIP)) {
            // The zip is unpacked into the widget folder's parent because its entries already
            // begin with the widget folder, as in widget/config.json.
            return new DefaultZip().unzip(in, widget.getParent());
        }
    }

    /**
     * Unpacks a zip file, encrypted ones with the password, into targetPath.
     */
    public static boolean unzip(Context context, String zipPath, String targetPath, String password) {
        try {
            // A null or empty password opens the zip without one.
            ZipFile zipFile = password == null || password.isEmpty()
                    ? new ZipFile(zipPath) : new ZipFile(zipPath, password.toCharArray());
            // Extraction failures surface as ZipException and become false rather than
            // propagating.
            zipFile.extractAll(targetPath);
            return true;
        } catch (ZipException e) {
            return false;
        }
    }
}
