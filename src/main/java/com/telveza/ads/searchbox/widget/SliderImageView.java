/*
 * ImageView that shows the slider_rtl.png drawable from the placeholder provider as soon as it is
 * constructed.
 */
package com.telveza.ads.searchbox.widget;

import android.content.Context;
import android.widget.ImageView;

import com.telveza.ads.resources.PlaceholderProvider;

final class SliderImageView extends ImageView {
    public SliderImageView(Context context) {
        super(context);
        setImageDrawable(PlaceholderProvider.getInstance().getDrawable("slider_rtl.png", getContext()));
    }

    private float scrollOffset;
}
