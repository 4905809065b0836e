/*
 * Animation that fades a view's black background from one alpha value to another as the animation
 * runs.
 */
package com.telveza.ads.searchbox.widget;

import android.graphics.Color;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public final class BackgroundFadeAnimation extends Animation {

    public BackgroundFadeAnimation(View view, int fromAlpha, int toAlpha) {
        this.view = view;
        startAlpha = fromAlpha;
        endAlpha = toAlpha;
    }

    @Override
    protected final void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        // Alpha moves linearly with interpolated time; e.g. from 0 to 200 at time 0.5 gives
        // argb(100, 0, 0, 0). The colour stays black, and the endpoints are expected within 0 to
        // 255.
        view.setBackgroundColor(Color.argb((int) (startAlpha + (interpolatedTime * (endAlpha - startAlpha))), 0, 0, 0));
    }

    private final View view;
    private final int startAlpha;
    private final int endAlpha;

}
