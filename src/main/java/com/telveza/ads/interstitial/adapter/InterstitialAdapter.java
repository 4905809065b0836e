package com.telveza.ads.interstitial.adapter;

import android.app.Activity;

import com.telveza.ads.core.model.AdDescriptor;
import com.telveza.ads.core.provider.AdEventListener;
import com.telveza.ads.core.provider.AdRequest;
import com.telveza.ads.core.provider.AdSource;

/**
 * One full-screen ad source: configured once, then preloaded or requested for display.
 */
public interface InterstitialAdapter extends AdSource<AdDescriptor> {

    /**
     * Must come before preloadAd or requestAd, because both read the activity and request stored
     * here.
     */
    void configureInterstitial(Activity activity, AdRequest<AdDescriptor> request, AdEventListener<AdDescriptor> listener);

    /**
     * Loads the ad without showing it.
     */
    void preloadAd();

    /**
     * Shows the ad, loading it first if it is not loaded yet.
     */
    void requestAd();
}
