package com.telveza.ads.searchbox.widget;

import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;

/**
 * Holds a reference to its content view but currently draws exactly like a plain GradientDrawable.
 */
final class GradientBackgroundDrawable extends GradientDrawable {
    GradientBackgroundDrawable(DrawerContentView ContentView, Orientation orientation, int[] ai) {
        super(orientation, ai);
        contentView = ContentView;
    }

    @Override
    public final void draw(Canvas canvas) {
        super.draw(canvas);
    }

    final DrawerContentView contentView;
}
