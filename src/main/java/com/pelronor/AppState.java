/*
 * Records, in milliseconds since the epoch, the moment an instance is constructed.
 */
package com.pelronor;

/**
 * Run state of the app, created when the main activity starts.
 */
public class AppState {
    public final long startTime = System.currentTimeMillis();
}
