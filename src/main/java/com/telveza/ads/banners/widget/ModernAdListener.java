package com.telveza.ads.banners.widget;

import android.view.View;

import com.telveza.ads.util.DebugLog;
import com.telveza.ads.core.provider.AdEventListener;
import com.telveza.ads.core.provider.AdLoader;
import com.telveza.ads.core.provider.AdSource;
import com.telveza.ads.core.util.AdSelector;
import com.telveza.ads.analytics.EventTracker;
import com.telveza.ads.analytics.EventType;
import com.telveza.ads.core.model.Ad;

import java.util.Map;

/**
 * Class that captures all advertisement load callbacks.
 *
 * @see com.telveza.ads.core.provider.AdEventListener
 */
final class ModernAdListener implements AdEventListener<Ad> {
    final ModernBannerView banner;

    /**
     * Creates {@link com.telveza.ads.banners.widget.ModernAdListener}
     * for provideded banner.
     *
     * @param view target banner object.
     */
    ModernAdListener(ModernBannerView view) {
        this.banner = view;
    }

    /**
     * Ad load was started.
     */
    @Override
    public final void onStart() {

    }

    /**
     * Ad was loaded.
     *
     * @param loader advertisement loader that was called as a listener.
     */
    @Override
    public final void onLoaded(AdSource<Ad> loader) {
        DebugLog.info("ModernBannerView", "onAdReceived() " + loader.getAd());
        AdLoader provider = (AdLoader) loader;
        for (int i = 0; i < banner.getChildCount(); i++) {
            final View child = banner.getChildAt(i);
            // Only the loaded provider's view is shown; every other child is hidden.
            if (child == provider.getView()) {
                child.setVisibility(View.VISIBLE);
                // Assumes params is still set; a callback arriving after destroy would throw here.
                Map<String, String> info = banner.params.toParamMap();
                ModernBannerView.addAdInfo(info, provider.getAd());
                if (banner.listener != null) {
                    // banner listener has no callbacks
                }
                DebugLog.info("ModernBannerView", "sendImpression()");
                EventTracker.getInstance(banner.appContext).trackEvent(EventType.IMPRESSION, info);
            } else {
                child.setVisibility(View.INVISIBLE);
            }
        }
        banner.requestLayout();
        // Clearing failed makes RefreshTask use the refresh delay rather than the retry delay.
        banner.failed = false;
        long refreshDelay = banner.refreshDelay;
        DebugLog.info("AdsProviderImpl", "scheduleRefresh -> delay " + refreshDelay);
        // Removes any pending refresh before posting, so only one is queued.
        banner.handler.removeCallbacks(banner.refreshTask);
        banner.handler.postDelayed(banner.refreshTask, refreshDelay);
    }

    /**
     * Ad was shown to user.
     */
    @Override
    public final void onShown() {

    }

    /**
     * Ad load action failed.
     *
     * @param provider advertisement loader that was called.
     */
    @Override
    public final void onFailed(AdSource<Ad> provider) {
        DebugLog.info("ModernBannerView", "onAdReceiveFailed() " + provider.getAd());
        banner.failed = true;
        long retryDelay = banner.retryDelay;
        DebugLog.info("AdsProviderImpl", "scheduleRefresh -> delay " + retryDelay);
        banner.handler.removeCallbacks(banner.refreshTask);
        // Failures are retried after the retry delay, clamped to 1 to 300 seconds.
        banner.handler.postDelayed(banner.refreshTask, retryDelay);
        if (banner.listener != null) {
            DebugLog.info("ModernBannerView", "onFailed() - listener onAdLoadFailed ");
        } else {
            DebugLog.info("ModernBannerView", "onFailed() listener == null");
        }
        // The failure is reported only once placement options have been received.
        if (banner.adOptions != null) {
            AdSelector.select(banner.adOptions, banner.params, banner.getContext(), "banner").reportFailed(provider.getAd());
        }
    }

    /**
     * Ad was clicked by user; reports a click event.
     *
     * @param provider advertisement loader that was called.
     */
    @Override
    public final void onClicked(AdSource<Ad> provider) {
        Map<String, String> info = banner.params.toParamMap();
        ModernBannerView.addAdInfo(info, provider.getAd());
        DebugLog.info("ModernBannerView", "sendClick()");
        EventTracker.getInstance(banner.appContext).trackEvent(EventType.CLICK, info);
    }
}
