/*
 * Adds one cloud, then reposts itself after 0 to 6999 ms, so clouds keep appearing until onDestroy
 * removes it.
 */
package com.telveza.ads.overlay.app;

final class CloudSpawnRunnable implements Runnable {
    final OverlayActivity activity;


    CloudSpawnRunnable(OverlayActivity overlayActivity) {
        activity = overlayActivity;
    }

    @Override
    public final void run() {
        activity.addCloud();
        activity.handler.postDelayed(activity.cloudRunnable, activity.random.nextInt(7000));
    }
}
