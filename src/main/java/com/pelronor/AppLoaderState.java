/*
 * Reports readiness by delegating to LoaderChecker.isReady.
 */
package com.pelronor;

public class AppLoaderState {
    public static boolean isReady() {
        return LoaderChecker.isReady();
    }
}
