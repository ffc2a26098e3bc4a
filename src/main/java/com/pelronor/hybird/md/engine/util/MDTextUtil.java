/*
 * Null-safe emptiness test used across the util package; text made only of whitespace counts as
 * non-empty.
 */
package com.pelronor.hybird.md.engine.util;

public class MDTextUtil {
    /**
     * null 或空串
     */
    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }
}
