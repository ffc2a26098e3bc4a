/*
 * Options for one media pick, kept in public fields that callers may set directly and read through
 * getters. setCrop is the only setter. Every field except imageFormat starts at false or 0 until
 * it is set.
 */
package com.pelronor.hybird.module.mdMediaSelector.entity;

/**
 * 媒体选择的参数。mediaStyle：0 全部、1 图片、2 视频、3 音频
 */
public class MediaStyle {
    public boolean camera;
    public int mediaStyle;
    public int selectNum;
    public boolean crop;
    /**
     * Used when no format is given, so a caller that sets nothing gets jpg output.
     */
    public String imageFormat = "jpg";
    public boolean showMedia;
    public boolean compress;
    public boolean gif;
    public int videoTime;
    /**
     * The getter keeps the same name as the field, so isGetPathBase64() reads this flag directly.
     */
    public boolean isGetPathBase64;

    public boolean isCamera() {
        return camera;
    }

    public int getMediaStyle() {
        return mediaStyle;
    }

    public int getSelectNum() {
        return selectNum;
    }

    public void setCrop(boolean crop) {
        this.crop = crop;
    }

    public boolean isCrop() {
        return crop;
    }

    public String getImageFormat() {
        return imageFormat;
    }

    public boolean isShowMedia() {
        return showMedia;
    }

    public boolean isCompress() {
        return compress;
    }

    public boolean isGif() {
        return gif;
    }

    public int getVideoTime() {
        return videoTime;
    }

    public boolean isGetPathBase64() {
        return isGetPathBase64;
    }
}
