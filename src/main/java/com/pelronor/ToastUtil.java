/*
 * Builds a platform Toast from a UIToastParam, using the application context.
 */
package com.pelronor;

import android.view.Gravity;
import android.widget.Toast;

import com.pelronor.hybird.md.engine.context.MDApplication;
import com.pelronor.hybird.md.engine.entity.UIToastParam;

/**
 * A toast at the top, middle or bottom; long when asked for more than two seconds. Without
 * params or text nothing shows.
 */
public class ToastUtil {
    public static void show(UIToastParam param) {
        if (param == null || param.msg == null) {
            return;
        }
        Toast toast = Toast.makeText(MDApplication.getContext(), param.msg,
                param.duration > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        // Any other location, null included, keeps the platform's default bottom position.
        if ("top".equals(param.location)) {
            // Top is offset 100 pixels down from the top edge.
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
        } else if ("middle".equals(param.location)) {
            toast.setGravity(Gravity.CENTER, 0, 0);
        }
        toast.show();
    }
}
