/*
 * Pull-to-refresh container around one MDWebview. Refresh stays off until setMode gets a mode
 * other than NONE; a pull then dispatches the refresh system event to the contained page and hides
 * the spinner at once. The page handles its own reloading, and the indicator does not wait for it.
 */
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
        // Disabled by default, so pulls do nothing until a mode is set.
        setEnabled(false);
        setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                MDWebview webview = getWebview();
                if (webview != null) {
                    webview.dispatchEvent(MDConstants.SYS_EVENT_ONREFRESH, "", webview);
                }
                // Stops the indicator right after dispatch instead of waiting for the page.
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

    /**
     * 容器中的页面
     */
    public MDWebview getWebview() {
        // Returns the first MDWebview child, or null before one has been added.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof MDWebview) {
                return (MDWebview) getChildAt(i);
            }
        }
        return null;
    }
}
