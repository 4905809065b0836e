/*
 * Gradient drawable that keeps a reference to its content view, while drawing is passed unchanged
 * to GradientDrawable, so it renders the plain gradient.
 */
package com.telveza.ads.searchbox.widget;

import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;

final class GradientBackgroundDrawable extends GradientDrawable {
    GradientBackgroundDrawable(DrawerContentView contentView, Orientation orientation, int[] colors) {
        super(orientation, colors);
        this.contentView = contentView;
    }

    @Override
    public final void draw(Canvas canvas) {
        super.draw(canvas);
    }

    final DrawerContentView contentView;
}
