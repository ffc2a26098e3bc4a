package com.pelronor.hybird.md.engine.entity;

public class GetPrefsReq {
    private String key;

    public String getKey() {
        return key;
    }
}
