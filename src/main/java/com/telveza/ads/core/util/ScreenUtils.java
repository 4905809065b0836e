/*
 * Gives the window manager and the screen width in density-independent pixels, read from the
 * default display's metrics.
 */
package com.telveza.ads.core.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Window manager and screen width in dp.
 */
public final class ScreenUtils {

    public static WindowManager getWindowManager(Context context) {
        return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public static double getScreenWidthDp(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager(context).getDefaultDisplay().getMetrics(metrics);
        // Divides pixels by density, so 1080 px at density 3.0 gives 360.0 dp; the double cast
        // keeps any fraction.
        return metrics.widthPixels / (double) metrics.density;
    }
}
