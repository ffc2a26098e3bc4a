/*
 * Serializable bean filled by toResource from the server's data object and passed back to the
 * download methods. Only appletId, version, downloadUrl, md5 and sign are read in the download
 * flow.
 */
package com.pelronor.microapplication.entity;

import java.io.Serializable;

/**
 * A package the server offers: where to download it, its version, size, md5 and signature,
 * how to update (1 forced, 2 in the background, 3 silently) and how to load it (2 opens the
 * download url directly).
 */
public class MicResource implements Serializable {
    /**
     * Picks the install folder swgt/<appletId> in startDownloadPackage.
     */
    private String appletId;
    /**
     * Names both the zip file and the version folder, and must be all digits for newestVersion to
     * find it later.
     */
    private String version;
    private String downloadUrl;
    private long size;
    /**
     * Compared without regard to case with the file's md5. A null or empty value skips the check.
     */
    private String md5;
    /**
     * Base64 SHA256withRSA signature of the zip. It is checked only when a public key is set, and
     * then an empty value fails.
     */
    private String sign;
    /**
     * toResource sets 1 when the server sends none. The download code does not read it.
     */
    private int updateMode;
    private int loadType;
    private String content;

    public String getAppletId() {
        return appletId;
    }

    public void setAppletId(String appletId) {
        this.appletId = appletId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public int getUpdateMode() {
        return updateMode;
    }

    public void setUpdateMode(int updateMode) {
        this.updateMode = updateMode;
    }

    public int getLoadType() {
        return loadType;
    }

    public void setLoadType(int loadType) {
        this.loadType = loadType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
