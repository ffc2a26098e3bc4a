/*
 * Writes each file entry of the zip under destDir and creates folders as needed. It returns true
 * only when at least one file was written, and any I/O error returns false.
 */
package com.pelronor.microapplication.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a zip stream into a folder; the stream is not closed.
 */
public class DefaultZip {

    public boolean unzip(InputStream zip, String destDir) {
        try {
            ZipInputStream in = new ZipInputStream(zip);
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            // Stays false for a zip with no entries or with only directories, so such a zip
            // reports failure.
            boolean any = false;
            while ((entry = in.getNextEntry()) != null) {
                File target = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Creates parents that the zip does not list as separate directory entries.
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    int n;
                    // read returns -1 at the end of the current entry, so each file gets only its
                    // own bytes.
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                }
                any = true;
            }
            return any;
        } catch (IOException e) {
            return false;
        }
    }
}
