package com.telveza.ads.banners.model;

import com.telveza.ads.core.widget.ReadyListener;

/**
 * Forwards the web view's ready signal to the adapter's listener as onClosed.
 */
final class AdapterCallbackListener implements ReadyListener {
    final MraidBannerAdapter2 adapter;
    AdapterCallbackListener(final MraidBannerAdapter2 adapter) {
        super();

        this.adapter = adapter;
    }

    @Override
    public final void onReady() {
        // listener is null after destroy, so a late signal is dropped.
        if (adapter.listener != null) {
            adapter.listener.onClosed(this.adapter);
        }
    }
}
