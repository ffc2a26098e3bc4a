/*
 * Stand-in for the face-verification and OCR SDK that the app bundles and that cannot be had
 * here. Called members only.
 * Runs SDK work on a worker pool.
 */
package com.veldavan.face.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadControl {
    private static final ExecutorService pool = Executors.newCachedThreadPool();

    public static void runOnMultiThread(Runnable runnable) {
        pool.execute(runnable);
    }
}
