/*
 * Stand-in for PictureSelector 2.x's com.luck.picture.lib.entity.LocalMedia (that API is not
 * served by the registries): a picked file. Called members only.
 */
package com.luck.picture.lib.entity;

import java.io.Serializable;

public class LocalMedia implements Serializable {
    private final String path;

    public LocalMedia(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    /** This stand-in does not compress: the picked file itself. */
    public String getCompressPath() {
        return path;
    }

    /** This stand-in does not crop: the picked file itself. */
    public String getCutPath() {
        return path;
    }
}
