/*
 * Drawable that paints an anti-aliased rounded rectangle: a fill in the background color, then a 2
 * px border in the border color, both with the same corner radius. Bounds become a RectF once per
 * bounds change, and draw reuses it; before any bounds are set the rectangle is empty.
 */
package com.telveza.ads.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public final class RoundedButtonDrawable extends Drawable {

    private final Paint mStrokePaint;

    private final Paint mFillPaint = new Paint();

    private final float cornerRadius;
    private RectF bounds = new RectF();

    public RoundedButtonDrawable(int borderColor, int backgroundColor, float cornerRadius) {
        // Replaced by setColor(backgroundColor) below, so the fill always uses the constructor's
        // background color.
        mFillPaint.setColor(Color.WHITE);
        mFillPaint.setAntiAlias(true);
        mStrokePaint = new Paint();
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeWidth(2);
        mStrokePaint.setAntiAlias(true);
        mFillPaint.setColor(backgroundColor);
        mStrokePaint.setColor(borderColor);
        this.cornerRadius = cornerRadius;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, mFillPaint);
        // The stroke is centered on the rectangle's edge, so half of its width lies outside the
        // bounds.
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, mStrokePaint);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        this.bounds = new RectF(bounds);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }
}
