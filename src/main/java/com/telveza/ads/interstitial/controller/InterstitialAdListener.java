/*
 * Single event sink that InterstitialManager passes to every adapter it configures. Loaded and
 * clicked events each build a fresh map from the manager's parameters plus the ad's network name
 * and reg keys, and send it to EventTracker as IMPRESSION or CLICK. A failure is reported back to
 * an AdSelector built over the manager's stored response. Start and shown events do nothing beyond
 * the listener null check.
 */
package com.telveza.ads.interstitial.controller;

import com.telveza.ads.util.AdLog;
import com.telveza.ads.util.DebugLog;
import com.telveza.ads.core.model.AdDescriptor;
import com.telveza.ads.core.provider.AdEventListener;
import com.telveza.ads.core.provider.AdSource;
import com.telveza.ads.core.util.AdSelector;
import com.telveza.ads.analytics.EventTracker;
import com.telveza.ads.analytics.EventType;

import java.util.Map;

final class InterstitialAdListener implements AdEventListener<AdDescriptor> {

    final InterstitialManager manager;

    InterstitialAdListener(InterstitialManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onStart() {
        if (manager.listener != null) {
            // InterstitialListener declares no callbacks
        }
    }

    @Override
    public final void onLoaded(AdSource<AdDescriptor> response) {
        DebugLog.info("Interstitial", "onAdReceived");
        if (manager.listener != null) {
            // InterstitialListener declares no callbacks
        }
        Map<String, String> params = manager.parameters.toParamMap();
        InterstitialManager.addAdInfo(params, response.getAd());
        AdLog.logDebug("Interstitial", "impression params: " + params);
        // The impression is counted when the adapter reports the ad loaded, not when it is shown.
        EventTracker.getInstance(manager.activity).trackEvent(EventType.IMPRESSION, params);
    }

    @Override
    public final void onShown() {
        if (manager.listener != null) {
            // InterstitialListener declares no callbacks
        }
    }

    @Override
    public final void onFailed(AdSource<AdDescriptor> response) {
        DebugLog.info("Interstitial", "onAdReceiveFailed");
        if (manager.listener != null) {
            // InterstitialListener declares no callbacks
        }
        // adResponse is null before the first successful fetch and after release(), and then the
        // failure is only logged; otherwise a new selector over the same response records the
        // failed ad.
        if (manager.adResponse != null) {
            DebugLog.info("Adeco", "options != null ONFAIL");
            AdSelector.select(manager.adResponse, manager.parameters, manager.activity, "interstitial").reportFailed(response.getAd());
        } else {
            DebugLog.info("Adeco", "options == null");
        }
    }

    @Override
    public final void onClicked(AdSource<AdDescriptor> response) {
        DebugLog.info("Interstitial", "onClick");
        final Map<String, String> params = manager.parameters.toParamMap();
        InterstitialManager.addAdInfo(params, response.getAd());
        AdLog.logDebug("Interstitial", "click params: " + params);
        EventTracker.getInstance(manager.activity).trackEvent(EventType.CLICK, params);
    }
}
