/*
 * Mutable holder for one md.ajax request: the getters return the live maps, so callers fill them
 * in place, and same-package classes may also set the fields directly.
 */
package com.pelronor;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What md.ajax sends: headers, query parameters, form values, files and a JSON body.
 */
public class RequestParam {
    /**
     * LinkedHashMap keeps insertion order, so every map here iterates in the order its entries
     * were added.
     */
    Map<String, String> headers = new LinkedHashMap<>();
    Map<String, String> queryParams = new LinkedHashMap<>();
    Map<String, String> formParams = new LinkedHashMap<>();
    Map<String, File> postParams = new LinkedHashMap<>();
    /**
     * Null until setJsonBody is called.
     */
    String jsonBody;

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Map<String, String> getQueryParams() {
        return queryParams;
    }

    public Map<String, String> getFormParams() {
        return formParams;
    }

    /**
     * The files to upload, by field name.
     */
    public Map<String, File> getPostParams() {
        return postParams;
    }

    public String getJsonBody() {
        return jsonBody;
    }

    public void setJsonBody(String jsonBody) {
        this.jsonBody = jsonBody;
    }
}
