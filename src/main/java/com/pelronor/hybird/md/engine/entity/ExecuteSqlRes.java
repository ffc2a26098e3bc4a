/*
 * Result of a SQL call whose data is kept as JSON array text and expanded into a real array when
 * serialized.
 */
package com.pelronor.hybird.md.engine.entity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * sql 执行结果，toString 为返回给页面的 json
 */
public class ExecuteSqlRes {
    private boolean status;
    private String msg;
    private String data;

    public void setStatus(boolean status) {
        this.status = status;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setData(String data) {
        this.data = data;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("status", status);
            // Null msg and data are left out, so the simplest output is {"status":true}.
            if (msg != null) {
                json.put("msg", msg);
            }
            if (data != null) {
                // data must be JSON array text. Anything else throws JSONException, which is
                // printed, and the output keeps the keys added before it.
                json.put("data", new JSONArray(data));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
