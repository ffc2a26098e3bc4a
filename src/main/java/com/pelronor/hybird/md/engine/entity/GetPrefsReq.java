/*
 * Request holding one key, exposed both as a field and through a getter.
 */
package com.pelronor.hybird.md.engine.entity;

public class GetPrefsReq {
    public String key;

    public String getKey() {
        return key;
    }
}
