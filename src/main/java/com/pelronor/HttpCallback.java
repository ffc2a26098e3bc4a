/*
 * Callbacks for one HttpManager request: progress while the body is read, then success with
 * headers and body, or a failure code and message.
 */
package com.pelronor;

import java.util.Map;

/**
 * Answer of an HttpManager request, on the main thread.
 */
public interface HttpCallback {
    void onSuccess(Map<String, Object> headers, String body);

    void onFailure(int code, String msg);

    void onProgress(long current, long total);
}
