package com.telveza.ads.interstitial.adapter;

import android.app.Activity;

import com.telveza.ads.core.model.AdDescriptor;
import com.telveza.ads.core.provider.AdEventListener;
import com.telveza.ads.core.provider.AdRequest;
import com.telveza.ads.util.AdLog;

/**
 * Keeps the activity, request and listener an adapter was configured with and passes its events to
 * the listener.
 */
public abstract class BaseInterstitialAdapter implements InterstitialAdapter {
    private Activity activity;
    private AdRequest<AdDescriptor> adRequest;
    /**
     * Package-private so subclasses and their inner listeners can call it directly.
     */
    AdEventListener<AdDescriptor> listener;

    @Override
    public void configureInterstitial(Activity activity, AdRequest<AdDescriptor> request, AdEventListener<AdDescriptor> listener) {
        this.activity = activity;
        this.adRequest = request;
        this.listener = listener;
    }

    @Override
    public void setListener(AdEventListener<AdDescriptor> listener) {
        // Replaces only the listener; the activity and request stay as configured.
        this.listener = listener;
    }

    @Override
    public final AdDescriptor getAd() {
        // Needs configureInterstitial to have run first; reportFailure calls this as well.
        return adRequest.getAd();
    }

    public final Activity getActivity() {
        return activity;
    }

    public final AdRequest<AdDescriptor> getAdRequest() {
        return adRequest;
    }

    /**
     * The ad is loaded and waits for a show request.
     */
    public final void notifyReady() {
        if (listener != null) {
            // Ready maps to onStart; onLoaded is kept for the impression.
            listener.onStart();
        }
    }

    /**
     * The ad is on screen; the listener counts the impression.
     */
    public final void notifyLoaded() {
        if (listener != null) {
            listener.onLoaded(this);
        }
    }

    public final void notifyShown() {
        if (listener != null) {
            listener.onShown();
        }
    }

    /**
     * The user tapped the ad; the listener counts the click.
     */
    public final void notifyClicked() {
        if (listener != null) {
            listener.onClicked(this);
        }
    }

    public final void notifyFailed() {
        if (listener != null) {
            listener.onFailed(this);
        }
    }

    /**
     * A requested ad could not be shown: logged with the ad, then passed on as a failure.
     */
    public final void reportFailure() {
        // Logged before notifying, so the failure is recorded even when no listener is set.
        AdLog.logError("Interstitial", "ad failed: " + getAd());
        notifyFailed();
    }
}
