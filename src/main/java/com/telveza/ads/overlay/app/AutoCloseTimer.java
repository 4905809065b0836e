package com.telveza.ads.overlay.app;

import android.os.Handler;
import android.os.Looper;

/**
 * Finishes the overlay a fixed 30 s after start, whether or not the user has closed it already.
 */
final class AutoCloseTimer implements Runnable {
    static final long CLOSE_DELAY_MILLIS = 30000;

    final OverlayActivity activity;
    /**
     * Bound to the main looper, so finish runs on the UI thread whichever thread calls start.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    AutoCloseTimer(OverlayActivity overlayActivity) {
        activity = overlayActivity;
    }

    /**
     * Each call posts another callback.
     */
    final void start() {
        handler.postDelayed(this, CLOSE_DELAY_MILLIS);
    }

    @Override
    public final void run() {
        activity.finish();
    }
}
