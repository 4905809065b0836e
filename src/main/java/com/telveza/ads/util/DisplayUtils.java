/*
 * Converts dp to whole pixels; e.g. 9 dp at density 1.5 is 13.5, rounded to 14.
 */
package com.telveza.ads.util;

import android.content.Context;
import android.util.TypedValue;

public final class DisplayUtils {

    public static int dpToPx(int dp, Context context) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

}
