/*
 * Declares a single callback that receives an Exception through onError.
 */
package com.pelronor;

public interface ExceptionCallback {

    public void onError(Exception e);
}
