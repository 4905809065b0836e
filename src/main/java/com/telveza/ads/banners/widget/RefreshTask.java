package com.telveza.ads.banners.widget;

import com.telveza.ads.util.DebugLog;

/**
 * Banner refresh runnable.
 * Tries to reload new advertisement after some time.
 *
 * @see java.lang.Runnable
 */
final class RefreshTask implements Runnable {

    final ModernBannerView banner;

    /**
     * Creates refresh runnable for target banner.
     * @param view target banner.
     */
    RefreshTask(ModernBannerView view) {
        this.banner = view;
    }

    @Override
    public final void run() {
        // Loads only when visible with enough battery; otherwise it reposts itself.
        if (banner.visible && !banner.isBatteryLow()) {
            banner.startLoad();
        } else {
            // Keeps the retry delay after a failure and the refresh delay after a success.
            long refreshDelay = banner.failed ? banner.retryDelay : banner.refreshDelay;
            DebugLog.info("AdsProviderImpl", "scheduleRefresh -> delay " + refreshDelay);
            banner.handler.removeCallbacks(banner.refreshTask);
            banner.handler.postDelayed(banner.refreshTask, refreshDelay);
        }

    }
}
