/*
 * Plain fields, set directly, holding the offered version, its url and its content text.
 */
package com.pelronor;

/**
 * A newer app version offered by the update server.
 */
public class UpdateInfo {
    public String version;
    public String url;
    public String content;
}
