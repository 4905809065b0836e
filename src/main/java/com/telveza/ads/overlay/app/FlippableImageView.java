/*
 * ImageView that mirrors its drawing horizontally about the canvas centre while the shared flag
 * flipped[0] is true. The canvas state is saved before scaling and restored afterwards, so the
 * mirroring does not carry over into later drawing on the same canvas.
 */
package com.telveza.ads.overlay.app;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.ImageView;

final class FlippableImageView extends ImageView {
    final OverlayActivity activity;
    final boolean[] flipped;

    FlippableImageView(OverlayActivity overlayActivity, Context context, boolean[] flip) {
        super(context);
        activity = overlayActivity;
        flipped = flip;
    }

    @Override
    public final void draw(Canvas canvas) {
        final int save = canvas.save();
        if (flipped[0]) {
            canvas.scale(-1f, 1f, canvas.getWidth() / 2f, canvas.getHeight() / 2f);
        }
        super.draw(canvas);
        canvas.restoreToCount(save);
    }
}
