/*
 * Stand-in for the face-verification and OCR SDK that the app bundles and that cannot be had
 * here. Called members only.
 * Local debug log of a verification, by zimId; on only in debuggable apps.
 */
package com.veldavan.face.utils;

import android.content.pm.ApplicationInfo;

import com.veldavan.face.ToygerConfig;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class LogUtils {
    public static boolean needLog() {
        return ToygerConfig.getInstance().getContext() != null
                && (ToygerConfig.getInstance().getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void save(String zimId, String action, String content) {
        File dir = new File(ToygerConfig.getInstance().getContext().getCacheDir(), "dtf_log");
        dir.mkdirs();
        try (FileWriter out = new FileWriter(new File(dir, zimId + ".log"), true)) {
            out.write(action + "\t" + content + "\n");
        } catch (IOException e) {
            // a failed local log is dropped
        }
    }
}
