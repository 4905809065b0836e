/*
 * Shows one screen: a banner wall fills a FrameLayout, with an Overlay button at the bottom and
 * the ad drawer added last, on top. The button starts OverlayActivity with the ad parameters and
 * an OverlayAd as extras, and the wall loads its ad only after the layout is set.
 */
package com.calvotor.ultimate.mortal.kombat.el.start;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;

import com.telveza.ads.banners.widget.BannerWallView;
import com.telveza.ads.core.model.AdParameters;
import com.telveza.ads.core.model.AdParametersBuilder;
import com.telveza.ads.core.model.OverlayAd;
import com.telveza.ads.overlay.app.OverlayActivity;
import com.telveza.ads.searchbox.widget.AdDrawer;

import java.io.Serializable;

/**
 * The README's short example: a banner wall under an app-wall drawer, and a button that starts the
 * overlay ad.
 */
public class ExampleActivity extends Activity {
    static final String IMAGE_URL = "http://s.filemirror.example/placeholder.png";
    static final String CLICK_URL = "http://ads-backend.example:1628/click";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final AdParameters params = AdParametersBuilder.fromContext(this).build();
        FrameLayout layout = new FrameLayout(this);
        BannerWallView wall = new BannerWallView(this, null);
        layout.addView(wall);
        Button overlay = new Button(this);
        overlay.setText("Overlay");
        // The cast picks the Serializable overload of putExtra.
        overlay.setOnClickListener(v -> startActivity(new Intent(this, OverlayActivity.class)
                .putExtra("extra_params", (Serializable) params)
                .putExtra("extra_ad", new OverlayAd(IMAGE_URL, CLICK_URL, 1))));
        // -2 is WRAP_CONTENT for both width and height.
        layout.addView(overlay, new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM));
        layout.addView(new AdDrawer(this, null));
        setContentView(layout);
        // Called after setContentView, so the wall is already in the window when it loads.
        wall.loadAd(params);
    }
}
