/*
 * Carries an integer code in what and named inputs in a mutable map filled through put; putting a
 * repeated key replaces the earlier value.
 */
package com.pelronor;

import java.util.HashMap;
import java.util.Map;

/**
 * Work handed to a background task: what to do and its inputs.
 */
public class BridgeTask {
    public int what;
    public Map<String, Object> params = new HashMap<>();

    public void put(String key, Object value) {
        params.put(key, value);
    }
}
