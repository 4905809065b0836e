package com.calvotor.ultimate.mortal.kombat.el.utils;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Sets up the game window: full screen, kept on while the activity shows.
 */
public final class ActivityHelper {
    private ActivityHelper() {
    }

    public static void init(Activity activity) {
        // Both flags are added in one call; flags already set on the window are kept.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
