/*
 * Places a banner at the bottom centre of the screen and loads an ad into it; repeated runs reuse
 * the same layout and banner.
 */
package com.calvotor.ultimate.mortal.kombat.el.activities;

import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.telveza.ads.banners.widget.BannerView;
import com.telveza.ads.core.model.AdParametersBuilder;

/**
 * Adds the banner (id 485147594) to the ad layout at the bottom of the screen once, and loads an ad with the
 * builder's parameters.
 */
final class ShowAdRunnable implements Runnable {
    private final EmuActivity activity;
    private final AdParametersBuilder builder;

    ShowAdRunnable(EmuActivity activity, AdParametersBuilder builder) {
        this.activity = activity;
        this.builder = builder;
    }

    @Override
    public void run() {
        LinearLayout layout = EmuActivity.getOrCreateLayout(activity);
        // The layout is kept by EmuActivity and shared between runs, so it is attached only while
        // it has no parent; adding a view that already has a parent throws.
        if (layout.getParent() == null) {
            activity.addContentView(layout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        }
        // Looking the banner up by the fixed id lets a second run find the banner added by the
        // first instead of stacking another one.
        BannerView banner = (BannerView) layout.findViewById(485147594);
        if (banner == null) {
            banner = new BannerView(activity);
            banner.setId(485147594);
            layout.addView(banner);
        }
        // Each run loads a fresh ad from parameters built at this moment.
        banner.loadAd(builder.build());
    }
}
