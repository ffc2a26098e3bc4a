package com.pelronor.hybird.md.engine.util;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pelronor.RequestParam;

import java.io.File;
import java.util.Map;

/**
 * md.ajax 的参数：headers、query，data 中的 values（表单）、files（字段名到 fs:// 等路径）、body（字符串或对象，作为 json 发送）
 */
public class MDHttpUtil {

    public static RequestParam createRequestParam(String json, Context context) {
        JSONObject ajax = JSON.parseObject(json);
        if (ajax == null) {
            return null;
        }
        RequestParam param = new RequestParam();
        copy(ajax.getJSONObject("headers"), param.getHeaders());
        copy(ajax.getJSONObject("query"), param.getQueryParams());
        JSONObject data = ajax.getJSONObject("data");
        if (data != null) {
            copy(data.getJSONObject("values"), param.getFormParams());
            JSONObject files = data.getJSONObject("files");
            if (files != null) {
                for (String key : files.keySet()) {
                    param.getPostParams().put(key, new File(MDModlueUtil.getRealFilePath(files.getString(key), context)));
                }
            }
            Object body = data.get("body");
            if (body != null) {
                param.setJsonBody(body instanceof String ? (String) body : JSON.toJSONString(body));
            }
        }
        return param;
    }

    private static void copy(JSONObject from, Map<String, String> to) {
        if (from != null) {
            for (String key : from.keySet()) {
                to.put(key, from.getString(key));
            }
        }
    }
}
