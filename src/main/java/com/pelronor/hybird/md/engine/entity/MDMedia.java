/*
 * Public fields of a media request; defaults are jpg output returned as a url at quality 80, and
 * numeric limits start at 0.
 */
package com.pelronor.hybird.md.engine.entity;

/**
 * md.getMedia 的参数
 */
public class MDMedia {
    public String mediaType;
    public String sourceType;
    public int cameraId;
    public String encodingType = "jpg";
    public String destinationType = "url";
    public boolean isGetOriginDate;
    public boolean saveToPhotoAlbum;
    public int selectMaxSize;
    public int compressMaxSize;
    public int targetWidth;
    public int targetHeight;
    public int quality = 80;
}
