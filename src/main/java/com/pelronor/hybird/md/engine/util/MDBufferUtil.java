package com.pelronor.hybird.md.engine.util;

public class MDBufferUtil {
    private static final ThreadLocal<StringBuilder> builders = new ThreadLocal<StringBuilder>() {
        @Override
        protected StringBuilder initialValue() {
            return new StringBuilder(256);
        }
    };

    /**
     * 每个线程一个，取出时已清空
     */
    public static StringBuilder getThreadSafeStringBuilder() {
        StringBuilder sb = builders.get();
        sb.setLength(0);
        return sb;
    }
}
