/*
 * Stand-in for OkGo's com.lzy.okgo.model.Progress (not served by the registries): the download
 * progress that the micro-app package callbacks carry. Called members only.
 */
package com.lzy.okgo.model;

import java.io.Serializable;

public class Progress implements Serializable {
    public static final int NONE = 0;
    public static final int WAITING = 1;
    public static final int LOADING = 2;
    public static final int PAUSE = 3;
    public static final int ERROR = 4;
    public static final int FINISH = 5;

    public int status;
    public long currentSize;
    public long totalSize;
}
