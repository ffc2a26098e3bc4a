/*
 * Converts dp to pixels, rounded to the nearest pixel; 14dp at density 2.0 gives 28.
 */
package com.pelronor;

import android.content.Context;

public class DisplayUtils {
    public static int dpToPx(int dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
