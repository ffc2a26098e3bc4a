/*
 * Thin wrapper that picks an ExecutorService by type at construction and forwards tasks to it. Any
 * type other than 0 or 2 gets a cached pool, and corePoolSize matters only for the fixed pool.
 */
package com.pelronor.hybird.md.engine.util.cache;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 线程池：type 0 固定大小，1 按需增长，2 单线程
 */
public class ThreadPoolUtils {
    public static final int FixedThread = 0;
    public static final int CachedThread = 1;
    public static final int SingleThread = 2;

    private final ExecutorService exec;

    public ThreadPoolUtils(int type, int corePoolSize) {
        switch (type) {
            case FixedThread:
                // corePoolSize must be positive here, or newFixedThreadPool throws
                // IllegalArgumentException.
                exec = Executors.newFixedThreadPool(corePoolSize);
                break;
            case SingleThread:
                exec = Executors.newSingleThreadExecutor();
                break;
            default:
                exec = Executors.newCachedThreadPool();
                break;
        }
    }

    public void execute(Runnable command) {
        exec.execute(command);
    }
}
