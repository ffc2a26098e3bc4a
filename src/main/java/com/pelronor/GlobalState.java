/*
 * Holds the app's AppState in one static slot, which stays null until something assigns it.
 */
package com.pelronor;

public class GlobalState {
    public static AppState state;
}
