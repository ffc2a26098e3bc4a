/*
 * Request options as public fields; method starts empty rather than null, the flags false and
 * timeout 0.
 */
package com.pelronor.hybird.md.engine.entity;

/**
 * md.ajax 的参数
 */
public class MDRequest {
    public String url;
    public String method = "";
    public String tag;
    public boolean dnsV4First;
    public boolean returnAll;
    public boolean report;
    public boolean cache;
    public boolean ignore_cert;
    public int timeout;
}
