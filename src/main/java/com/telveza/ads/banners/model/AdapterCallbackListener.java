package com.telveza.ads.banners.model;

import com.telveza.ads.core.widget.LinkOpenedListener;

/**
 * Passes a link the web view opened on to the adapter's listener as a click.
 */
final class AdapterCallbackListener implements LinkOpenedListener {
    final HtmlBannerAdapter adapter;
    AdapterCallbackListener(final HtmlBannerAdapter adapter) {
        super();

        this.adapter = adapter;
    }

    @Override
    public final void onLinkOpened() {
        // listener is null after destroy, so a late signal is dropped.
        if (adapter.listener != null) {
            adapter.listener.onClicked(this.adapter);
        }
    }
}
