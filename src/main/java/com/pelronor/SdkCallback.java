/*
 * Reports the outcome of the platform user SDK's start as a numeric code and a message.
 */
package com.pelronor;

/**
 * Answer of the platform user SDK's start.
 */
public interface SdkCallback {
    void onResult(int code, String msg);
}
