/*
 * Stand-in for the face-verification and OCR SDK that the app bundles and that cannot be had
 * here. Called members only.
 * Event log: events are kept in memory and written to logcat.
 */
package com.veldavan.face.log;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RecordService {
    private static final RecordService instance = new RecordService();
    private final List<String> events = new ArrayList<>();

    public static RecordService getInstance() {
        return instance;
    }

    public synchronized void recordEvent(int level, String event, String... keyValues) {
        String line = event + " " + Arrays.toString(keyValues);
        events.add(line);
        Log.println(level <= 2 ? Log.INFO : Log.WARN, "RecordService", line);
    }

    public void recordException(Throwable e) {
        recordEvent(4, "exception", "errMsg", getStackTraceString(e));
    }

    public static String getStackTraceString(Throwable e) {
        return Log.getStackTraceString(e);
    }
}
