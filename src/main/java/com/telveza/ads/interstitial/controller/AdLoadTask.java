/*
 * Fetches the interstitial placement for its InterstitialManager and hands it back through the
 * manager's package-private fields. doInBackground reads the placement from the provider's
 * response and validates it. onSuccess and onFailure both clear manager.loadTask so a later load()
 * or show() can start a new task, and onSuccess then resumes whichever call was waiting.
 */
package com.telveza.ads.interstitial.controller;

import com.telveza.ads.async.BackgroundTask;
import com.telveza.ads.util.DebugLog;
import com.telveza.ads.core.model.AdDescriptor;
import com.telveza.ads.core.model.AdPlacement;
import com.telveza.ads.core.net.ServerException;
import com.telveza.ads.core.provider.AdProvider;
import com.telveza.ads.core.util.AdValidator;

final class AdLoadTask extends BackgroundTask {

    final InterstitialManager manager;

    AdLoadTask(InterstitialManager controller) {
        this.manager = controller;
    }

    @Override
    protected final void onFailure(Exception e) {
        DebugLog.info("Interstitial", "onFailed");
        e.printStackTrace();
        manager.loadTask = null;
        if (manager.listener != null) {
            // InterstitialListener declares no callbacks
        }
    }

    @Override
    protected final void onSuccess(Object data) {
        AdPlacement<AdDescriptor> result = (AdPlacement<AdDescriptor>) data;
        manager.loadTask = null;
        manager.adResponse = result;
        // showRequested, set by show(), picks the follow-up: show() requests an ad from the stored
        // response right away, while load() preloads an adapter for later.
        if (manager.showRequested) {
            manager.show();
        } else {
            manager.load();
        }
    }

    @Override
    protected final Object doInBackground() throws ServerException {
        final AdPlacement<AdDescriptor> placement = (AdPlacement<AdDescriptor>) AdProvider.getInstance(manager.activity)
                .loadInterstitialAds(manager.parameters).getParams().get("AdsProvider.EXTRA_AD_OTPIONS");

        // A placement the validator rejects is reported as a ServerException instead of being
        // returned.
        if (!AdValidator.getInstance(manager.activity).validate(manager.parameters, placement, "interstitial")) {
            throw new ServerException(Integer.MAX_VALUE);
        }

        return placement;
    }
}
