/*
 * Builds the page's error JSON with fastjson; code 404 and msg Not Found give an object with
 * statusCode 404 and msg Not Found.
 */
package com.pelronor;

import com.alibaba.fastjson.JSONObject;

/**
 * The error a page gets for a failed request: statusCode is the HTTP status, or -1 when no answer
 * came.
 */
public class HttpErrorUtil {
    public static String createError(int code, String msg) {
        JSONObject error = new JSONObject();
        error.put("statusCode", code);
        error.put("msg", msg);
        return error.toJSONString();
    }
}
