/*
 * Receives events from the adapters that VideoAdsManager.doShow configures and turns them into
 * analytics. onLoaded records the manager's current options as pending and tracks an IMPRESSION.
 * onClicked tracks a CLICK. onFailed reports the failed ad through AdSelector, using the pending
 * options. Both tracking paths build their map from the manager's params plus the ad's network
 * details.
 */
package com.telveza.ads.video.manager;

import com.telveza.ads.core.provider.AdEventListener;
import com.telveza.ads.core.provider.AdSource;
import com.telveza.ads.core.model.Ad;
import com.telveza.ads.core.model.AdDescriptor;
import com.telveza.ads.core.util.AdSelector;
import com.telveza.ads.analytics.EventTracker;
import com.telveza.ads.analytics.EventType;

import java.util.Map;

final class VideoAdsListener implements AdEventListener<AdDescriptor> {
    final VideoAdsManager manager;

    VideoAdsListener(VideoAdsManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onStart() {
        if (this.manager.listener != null) {
            // VideoAdsCallback declares no callbacks
        }
    }

    @Override
    public final void onLoaded(AdSource<AdDescriptor> adSource) {
        Map<String, String> params = this.manager.params.toParamMap();
        Ad ad = adSource.getAd();
        // Snapshot of the options at load time, which onFailed uses. A failure before the first
        // successful load reports nothing.
        this.manager.pendingOptions = this.manager.options;
        VideoAdsManager.addNetworkParams(params, ad);
        EventTracker.getInstance(this.manager.activity).trackEvent(EventType.IMPRESSION, params);
        if (this.manager.listener != null) {
            // VideoAdsCallback declares no callbacks
        }

    }

    @Override
    public final void onShown() {
        if (this.manager.listener != null) {
            // VideoAdsCallback declares no callbacks
        }

    }

    @Override
    public final void onFailed(AdSource<AdDescriptor> adSource) {
        if (this.manager.pendingOptions != null) {
            // 上报失败的广告
            AdSelector.select(this.manager.pendingOptions, this.manager.params, this.manager.activity, "video").reportFailed(adSource.getAd());
        }

        if (this.manager.listener != null) {
            // VideoAdsCallback declares no callbacks
        }

    }

    @Override
    public final void onClicked(AdSource<AdDescriptor> adSource) {
        // Same map as onLoaded: network set to the ad's name, request_type set to vast, and reg1,
        // reg2 and so on from the ad's reg keys.
        Map<String, String> params = this.manager.params.toParamMap();
        Ad ad = adSource.getAd();
        VideoAdsManager.addNetworkParams(params, ad);
        EventTracker.getInstance(this.manager.activity).trackEvent(EventType.CLICK, params);
    }
}
