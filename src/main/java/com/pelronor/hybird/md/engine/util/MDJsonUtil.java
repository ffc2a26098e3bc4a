/*
 * Wraps fastjson parsing and serialization. fromJson treats a null or empty string as "{}", and
 * jsonToMap flattens a JSON object into a map whose non-null values are each value's toString
 * form.
 */
package com.pelronor.hybird.md.engine.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class MDJsonUtil {

    /**
     * 空串得到一个空对象
     */
    public static <T> T fromJson(String json, Class<T> clazz) {
        // An empty input is parsed as "{}", so the caller gets an object built from no fields
        // instead of a parse of empty text.
        return JSON.parseObject(MDTextUtil.isEmpty(json) ? "{}" : json, clazz);
    }

    public static String toJson(Object object) {
        return JSON.toJSONString(object);
    }

    @SuppressWarnings("unchecked")
    public static <V> Map<String, V> jsonToMap(String json) {
        Map<String, V> map = new HashMap<>();
        if (MDTextUtil.isEmpty(json)) {
            return map;
        }
        JSONObject object = JSON.parseObject(json);
        if (object != null) {
            for (Map.Entry<String, Object> entry : object.entrySet()) {
                Object value = entry.getValue();
                // Every value is stored as its text, e.g. {"a":1} yields "a" -> "1", so V is
                // effectively String despite the unchecked cast.
                map.put(entry.getKey(), (V) (value == null ? null : value.toString()));
            }
        }
        return map;
    }
}
