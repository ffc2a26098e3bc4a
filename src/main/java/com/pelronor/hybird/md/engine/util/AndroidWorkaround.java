package com.pelronor.hybird.md.engine.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.pelronor.hybird.md.engine.window.MDActivity;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * 软键盘弹出时内容区缩到可见部分（全屏时系统不会缩），并向页面发出 keyboardshow / keyboardhide，
 * 数据为 {"height": 键盘高度 dp}
 */
public class AndroidWorkaround {
    private static final Set<Activity> assisted = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

    public static void assistActivity(final Activity activity) {
        if (!assisted.add(activity)) {
            return;
        }
        final View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private int usableHeightPrevious;

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                content.getWindowVisibleDisplayFrame(r);
                int usableHeight = r.bottom - r.top;
                if (usableHeight == usableHeightPrevious || usableHeight <= 0) {
                    return;
                }
                int fullHeight = content.getRootView().getHeight();
                int keyboard = fullHeight - usableHeight;
                boolean shown = keyboard > fullHeight / 4;
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) content.getLayoutParams();
                lp.height = shown ? usableHeight : FrameLayout.LayoutParams.MATCH_PARENT;
                content.requestLayout();
                if (usableHeightPrevious != 0 && activity instanceof MDActivity) {
                    String data = "{\"height\":" + (shown ? MDNativeUtils.getRelativeWH(keyboard, activity) : 0) + "}";
                    ((MDActivity) activity).getMdFragmentManager().dispatchEvent(
                            shown ? MDConstants.SYS_EVENT_KEYBOARDSHOW : MDConstants.SYS_EVENT_KEYBOARDHIDE, data);
                }
                usableHeightPrevious = usableHeight;
            }
        });
    }
}
