/*
 * Shows Google Mobile Ads interstitials by calling them through reflection, and turns any
 * reflective failure into reportFailure. configureInterstitial builds the ad and attaches
 * InterstitialListener. preloadAd starts a load, and requestAd either shows a loaded ad or sets
 * showRequested so that onAdLoaded shows the ad instead of only notifying that it is ready.
 * setListener drops a pending show, and failed loads clear it too.
 */
package com.telveza.ads.interstitial.adapter;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.telveza.ads.core.model.AdDescriptor;
import com.telveza.ads.core.provider.AdEventListener;
import com.telveza.ads.core.provider.AdRequest;

/**
 * Drives Google's InterstitialAd through reflection, as GoogleAdViewAdapter does for banners. The
 * ad's first key is the ad unit id; without the library every load fails.
 */
public final class AdMobInterstitialAdapter extends BaseInterstitialAdapter {
    private Object interstitial;
    /**
     * Set when a show was asked for before an ad had loaded; while set, onAdLoaded shows the ad
     * instead of calling notifyReady.
     */
    boolean showRequested = false;

    @Override
    public final void configureInterstitial(Activity activity, AdRequest<AdDescriptor> request, AdEventListener<AdDescriptor> listener) {
        super.configureInterstitial(activity, request, listener);
        try {
            final Class<?> adClass = Class.forName("com.google.android.gms.ads.InterstitialAd");
            final Object ad = adClass.getConstructor(Context.class).newInstance(activity);
            adClass.getMethod("setAdUnitId", String.class).invoke(ad, request.getAd().getFirstKey(0));
            adClass.getMethod("setAdListener", AdListener.class).invoke(ad, new InterstitialListener());
            interstitial = ad;
        } catch (Throwable t) {
            // Any failure here, a missing library included, leaves interstitial null, so the next
            // preloadAd or requestAd throws inside its own try and reports failure.
            interstitial = null;
        }
    }

    @Override
    public final void preloadAd() {
        try {
            // Builds a default request with no targeting; Class.newInstance needs the builder's
            // public no-argument constructor.
            final Object builder = Class.forName("com.google.android.gms.ads.AdRequest$Builder").newInstance();
            final Object adRequest = builder.getClass().getMethod("build").invoke(builder);
            // loadAd is looked up by the request's runtime class; the outcome arrives later
            // through InterstitialListener, not through this call.
            interstitial.getClass().getMethod("loadAd", adRequest.getClass()).invoke(interstitial, adRequest);
        } catch (Throwable t) {
            reportFailure();
        }
    }

    /**
     * Shows a preloaded ad at once; otherwise loads one and shows it when it arrives.
     */
    @Override
    public final void requestAd() {
        try {
            // isLoaded is read reflectively and unboxed; if that fails, the failure is reported
            // and no load is started.
            if ((Boolean) interstitial.getClass().getMethod("isLoaded").invoke(interstitial)) {
                showLoaded();
                return;
            }
        } catch (Throwable t) {
            reportFailure();
            return;
        }
        // With no loaded ad, the flag makes onAdLoaded show the ad; onAdFailedToLoad clears it if
        // the load fails.
        showRequested = true;
        preloadAd();
    }

    @Override
    public final void setListener(AdEventListener<AdDescriptor> listener) {
        super.setListener(listener);
        // A new listener cancels a pending show, so a load already running only signals ready when
        // it finishes.
        showRequested = false;
    }

    void showLoaded() {
        // Cleared before showing so that a later onAdLoaded does not show the same request again.
        showRequested = false;
        try {
            interstitial.getClass().getMethod("show").invoke(interstitial);
        } catch (Throwable t) {
            reportFailure();
        }
    }

    /**
     * Maps Google's callbacks onto the adapter's: opened counts the impression, leaving the app
     * for the advertiser is the click.
     */
    private final class InterstitialListener extends AdListener {
        @Override
        public void onAdLoaded() {
            if (showRequested) {
                showLoaded();
            } else {
                notifyReady();
            }
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            showRequested = false;
            reportFailure();
        }

        @Override
        public void onAdOpened() {
            // The listener hears first that the ad loaded, which counts the impression, and then
            // that it was shown.
            notifyLoaded();
            notifyShown();
        }

        @Override
        public void onAdLeftApplication() {
            // Calls onClicked directly, with the same null check that notifyClicked makes.
            if (listener != null) {
                listener.onClicked(AdMobInterstitialAdapter.this);
            }
        }
    }
}
