/*
 * Callback through which a closing page passes an effect name and its result back to its opener.
 */
package com.pelronor;

/**
 * A closing page hands its result to the page that opened it.
 */
public interface IWinClose {
    void onWinClose(String effectName, String effectResult);
}
