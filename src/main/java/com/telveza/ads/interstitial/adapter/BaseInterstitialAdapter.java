package com.telveza.ads.interstitial.adapter;

import android.app.Activity;

import com.telveza.ads.core.model.AdDescriptor;
import com.telveza.ads.core.provider.AdListener2;
import com.telveza.ads.core.provider.AdRequest2;
import com.telveza.ads.util.AdLog;

/**
 * Keeps the activity, request and listener an adapter was configured with and passes its events to
 * the listener.
 */
public abstract class BaseInterstitialAdapter implements InterstitialAdapter {
    private Activity activity;
    private AdRequest2<AdDescriptor> adRequest;
    AdListener2<AdDescriptor> listener;

    @Override
    public void configureInterstitial2(Activity activity, AdRequest2<AdDescriptor> request, AdListener2<AdDescriptor> listener) {
        this.activity = activity;
        this.adRequest = request;
        this.listener = listener;
    }

    @Override
    public void setListener(AdListener2<AdDescriptor> listener) {
        this.listener = listener;
    }

    @Override
    public final AdDescriptor getAd() {
        return adRequest.getAd();
    }

    public final Activity getActivity() {
        return activity;
    }

    public final AdRequest2<AdDescriptor> getAdRequest() {
        return adRequest;
    }

    /**
     * The ad is loaded and waits for a show request.
     */
    public final void notifyReady() {
        if (listener != null) {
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
    public final void notifyClosed() {
        if (listener != null) {
            listener.onClosed(this);
        }
    }

    public final void notifyFailed() {
        if (listener != null) {
            listener.onFailed2(this);
        }
    }

    /**
     * A requested ad could not be shown: logged with the ad, then passed on as a failure.
     */
    public final void reportFailure() {
        AdLog.logError("Interstitial", "ad failed: " + getAd());
        notifyFailed();
    }
}
