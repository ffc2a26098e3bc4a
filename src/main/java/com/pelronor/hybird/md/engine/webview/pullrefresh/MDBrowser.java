package com.pelronor.hybird.md.engine.webview.pullrefresh;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;

import com.pelronor.hybird.md.engine.util.MDConstants;
import com.pelronor.hybird.md.engine.webview.MDWebview;

/**
 * 包住页面的下拉刷新容器：开启时下拉向页面发出 onRefresh 事件
 */
public class MDBrowser extends SwipeRefreshLayout {
    private Mode mode = Mode.NONE;

    public MDBrowser(Context context) {
        super(context);
        setEnabled(false);
        setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (getChildCount() > 1 && getChildAt(1) instanceof MDWebview) {
                    MDWebview webview = (MDWebview) getChildAt(1);
                    webview.dispatchEvent(MDConstants.SYS_EVENT_ONREFRESH, "", webview);
                }
                setRefreshing(false);
            }
        });
    }

    public void setMode(Mode mode) {
        this.mode = mode;
        setEnabled(mode != Mode.NONE);
    }

    public Mode getMode() {
        return mode;
    }
}
