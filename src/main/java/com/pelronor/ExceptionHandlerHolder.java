/*
 * Holds one process-wide ExceptionCallback that is set once and read from anywhere.
 */
package com.pelronor;

public class ExceptionHandlerHolder {
    private static ExceptionCallback errorHandler;

    /**
     * Only the first non-null handler is kept; later calls leave it unchanged, and passing null
     * leaves the slot open.
     */
    public static void setErrorHandler(ExceptionCallback errorHandler) {
        if(ExceptionHandlerHolder.errorHandler == null) {
            synchronized(ExceptionHandlerHolder.class) {
                if(ExceptionHandlerHolder.errorHandler == null) {
                    ExceptionHandlerHolder.errorHandler = errorHandler;
                }
            }
        }

    }

    public static ExceptionCallback getErrorHandler() {
        return errorHandler;
    }
}
