/*
 * Holder for a native request: put adds query parameters, while headers and files are filled
 * through the live maps their getters return.
 */
package com.pelronor;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parameters of a native request: query parameters, headers, a body and files.
 */
public class RequestParams {
    private final Map<String, String> params = new LinkedHashMap<>();
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final Map<String, File> files = new LinkedHashMap<>();
    private String body;

    /**
     * A repeated key replaces the earlier value rather than adding a second one.
     */
    public void put(String key, String value) {
        params.put(key, value);
    }

    public Map<String, String> getParams() {
        return params;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getBody() {
        return body;
    }

    public Map<String, File> getFiles() {
        return files;
    }
}
