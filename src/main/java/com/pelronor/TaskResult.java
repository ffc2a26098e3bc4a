/*
 * Plain result carrier: what and success are set directly, and put adds named values to data,
 * replacing any value under the same key.
 */
package com.pelronor;

import java.util.HashMap;
import java.util.Map;

/**
 * Outcome of a BridgeTask.
 */
public class TaskResult {
    public int what;
    public boolean success;
    public Map<String, Object> data = new HashMap<>();

    public void put(String key, Object value) {
        data.put(key, value);
    }
}
