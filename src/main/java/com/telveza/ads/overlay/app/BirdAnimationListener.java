/*
 * Ends each bird's flight by hiding the finished bird, removing it from the bird layer and
 * scheduling OverlayActivity's bird runnable again. This keeps the bird chain going one bird at a
 * time.
 */
package com.telveza.ads.overlay.app;

import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

final class BirdAnimationListener implements Animation.AnimationListener {
    final OverlayActivity activity;
    final ImageView view;

    BirdAnimationListener(OverlayActivity overlayActivity, ImageView image) {
        this.activity = overlayActivity;
        view = image;
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        // Hidden at once and removed on a later main-thread pass, not inside this animation
        // callback.
        view.setVisibility(View.INVISIBLE);
        activity.handler.post(new Runnable() {
            @Override
            public void run() {
                activity.birdLayer.removeView(view);
            }
        });
        // The next bird starts after a random pause of 0 to 4999 ms.
        activity.handler.postDelayed(activity.birdRunnable, activity.random.nextInt(5000));
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {

    }

    @Override
    public final void onAnimationStart(Animation animation) {

    }
}
