/*
 * Ends a cloud's drift: the finished cloud's animation is cleared and the view hidden. Its removal
 * from the cloud layer is posted to the handler as a CloudRemoveRunnable instead of happening
 * inside this callback.
 */
package com.telveza.ads.overlay.app;

import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

final class CloudAnimationListener implements Animation.AnimationListener {
    final OverlayActivity activity;
    final ImageView view;

    CloudAnimationListener(OverlayActivity overlayActivity, ImageView image) {
        this.activity = overlayActivity;
        view = image;
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        view.clearAnimation();
        view.setVisibility(View.INVISIBLE);
        activity.handler.postDelayed(new CloudRemoveRunnable(this), 0);
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {

    }

    @Override
    public final void onAnimationStart(Animation animation) {

    }
}
