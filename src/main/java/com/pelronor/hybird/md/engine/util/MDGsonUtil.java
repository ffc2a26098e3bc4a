package com.pelronor.hybird.md.engine.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

public class MDGsonUtil {
    private static final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    public static Gson getInstance() {
        return gson;
    }

    /**
     * json 对象转为字符串 map：字符串取其值，其它值取其 json 文本；空串或非对象得到空 map
     */
    public static HashMap<String, String> jsonToMap(String json) {
        HashMap<String, String> map = new HashMap<>();
        if (MDTextUtil.isEmpty(json)) {
            return map;
        }
        JsonElement element = JsonParser.parseString(json);
        if (!element.isJsonObject()) {
            return map;
        }
        JsonObject object = element.getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            JsonElement value = entry.getValue();
            if (value.isJsonNull()) {
                map.put(entry.getKey(), null);
            } else if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
                map.put(entry.getKey(), value.getAsString());
            } else {
                map.put(entry.getKey(), value.toString());
            }
        }
        return map;
    }
}
