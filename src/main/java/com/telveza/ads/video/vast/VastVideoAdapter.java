/*
 * VAST video interstitial adapter. configureInterstitial creates one VASTPlayer wired to a
 * VastListener, preloadAd starts a fresh LoadVastTask, and requestAd does the same but flags the
 * result to be played at once. LoadVastTask and VastListener read and write the package-visible
 * fields here.
 */
package com.telveza.ads.video.vast;

import android.app.Activity;

import com.telveza.ads.util.DebugLog;
import com.telveza.ads.core.provider.AdEventListener;
import com.telveza.ads.core.provider.AdRequest;
import com.telveza.ads.core.model.AdDescriptor;
import com.telveza.ads.interstitial.adapter.BaseInterstitialAdapter;

import org.nexage.sourcekit.vast.VASTPlayer;

public final class VastVideoAdapter extends BaseInterstitialAdapter {
    VASTPlayer player;
    LoadVastTask loadTask = null;
    String pendingVast = null;
    boolean showRequested = false;

    @Override
    public final void preloadAd() {
        DebugLog.info("Video", "preloadInterstitialAd()");
        this.loadTask = new LoadVastTask(this);
        this.loadTask.start();
    }

    @Override
    public final void configureInterstitial(Activity activity, AdRequest<AdDescriptor> request, AdEventListener<AdDescriptor> listener) {
        super.configureInterstitial(activity, request, listener);
        DebugLog.info("Video", "configureInterstitial()");
        // The player is created only once, so a later configure call keeps the player built for
        // the first activity.
        if(this.player == null) {
            this.player = new VASTPlayer(activity, new VastListener(this));
        }

    }

    @Override
    public final void setListener(AdEventListener<AdDescriptor> listener) {
        super.setListener(listener);
        this.showRequested = false;
        // With loadTask null, any task still running no longer matches, so its result is ignored.
        this.loadTask = null;
    }

    @Override
    public final void requestAd() {
        DebugLog.info("Video", "requestInterstitialAd()");
        this.preloadAd();
        // LoadVastTask reads this flag when its result arrives, to play the markup instead of only
        // storing it.
        this.showRequested = true;
    }
}
