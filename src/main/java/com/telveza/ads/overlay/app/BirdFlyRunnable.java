/*
 * Sends one bird across OverlayActivity's bird layer each time it runs. It uses the looping frame
 * animation of the activity's bird variant in a FlippableImageView and moves it sideways at a
 * random height over 4 seconds. BirdAnimationListener removes the bird at the end and schedules
 * the next run.
 */
package com.telveza.ads.overlay.app;

import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

final class BirdFlyRunnable implements Runnable {
    final OverlayActivity activity;

    BirdFlyRunnable(OverlayActivity overlayActivity) {
        activity = overlayActivity;
    }

    @Override
    public final void run() {
        // One-element array shared with the view, so the direction chosen below can be set after
        // the view is built and is read on every draw.
        final boolean[] flip = new boolean[] {false};
        final ImageView image = new FlippableImageView(activity, activity, flip);
        final AnimationDrawable frames = activity.birdFrames[activity.birdVariant - 1];
        image.setImageDrawable(frames);
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        // true means right-to-left flight, which FlippableImageView draws mirrored.
        final boolean flipped = activity.random.nextBoolean();
        flip[0] = flipped;
        activity.birdLayer.addView(image, params);
        final Matrix matrix = new Matrix(image.getImageMatrix());
        matrix.preScale(-1, 1);
        image.setImageMatrix(matrix);
        // Height as a fraction of the parent in [0, 1); for example, 0.25 keeps the bird a quarter
        // of the way down for the whole flight.
        float y = activity.random.nextFloat();
        TranslateAnimation translateAnimation;
        if (flipped) {
            // X runs from 2 to -1 parent widths here and from -1 to 2 in the other branch, so the
            // bird enters and leaves beyond the screen edges.
            translateAnimation = new TranslateAnimation(
                    Animation.RELATIVE_TO_PARENT, 2,
                    Animation.RELATIVE_TO_PARENT, -1,
                    Animation.RELATIVE_TO_PARENT, y,
                    Animation.RELATIVE_TO_PARENT, y
            );
        } else {
            translateAnimation = new TranslateAnimation(
                    Animation.RELATIVE_TO_PARENT, -1,
                    Animation.RELATIVE_TO_PARENT, 2,
                    Animation.RELATIVE_TO_PARENT, y,
                    Animation.RELATIVE_TO_PARENT, y
            );
        }
        translateAnimation.setDuration(4000);

        image.setAnimation(translateAnimation);
        frames.start();
        // Attaching the listener after setAnimation is still in time, because the animation only
        // starts when the view is next drawn.
        translateAnimation.setAnimationListener(new BirdAnimationListener(activity, image));
    }
}
