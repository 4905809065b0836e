/*
 * Posted by CloudAnimationListener; removes that listener's cloud view from OverlayActivity's
 * cloud layer when the handler runs it.
 */
package com.telveza.ads.overlay.app;

final class CloudRemoveRunnable implements Runnable {
    final CloudAnimationListener animationListener;

    CloudRemoveRunnable(CloudAnimationListener cloudAnimationListener) {
        animationListener = cloudAnimationListener;
    }

    @Override
    public final void run() {
        animationListener.activity.cloudLayer.removeView(animationListener.view);
    }
}
