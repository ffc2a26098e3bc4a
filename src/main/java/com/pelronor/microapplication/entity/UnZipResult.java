/*
 * Immutable code and message pair. unzipResourceFile builds it with 0 and "ok", or -1 and a
 * failure message.
 */
package com.pelronor.microapplication.entity;

/**
 * Errcode 0 when the package was unpacked.
 */
public class UnZipResult {
    private final int errcode;
    private final String errmsg;

    public UnZipResult(int errcode, String errmsg) {
        this.errcode = errcode;
        this.errmsg = errmsg;
    }

    public int getErrcode() {
        return errcode;
    }

    public String getErrmsg() {
        return errmsg;
    }
}
