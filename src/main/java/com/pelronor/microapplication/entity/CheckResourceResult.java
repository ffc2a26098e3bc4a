/*
 * An immutable pair of a status and a version name. Besides a number, resourceNum can be "widget"
 * from checkMainkResource, or null when result is -1.
 */
package com.pelronor.microapplication.entity;

/**
 * Local package check: result 0 with the installed version, or -1 when none is installed.
 */
public class CheckResourceResult {
    private final int result;
    /**
     * The version folder name, e.g. "7", kept as text because it also names the folder.
     */
    private final String resourceNum;

    public CheckResourceResult(int result, String resourceNum) {
        this.result = result;
        this.resourceNum = resourceNum;
    }

    public int getResult() {
        return result;
    }

    public String getResourceNum() {
        return resourceNum;
    }
}
