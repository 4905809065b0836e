/*
 * Stands in as an ad with a blank View: start reports it loaded to the listener straight away. The
 * listener is the one given to init unless setListener replaces it.
 */
package com.telveza.ads.banners.model;

import android.content.Context;
import android.view.View;

import com.telveza.ads.core.model.Ad;
import com.telveza.ads.core.provider.AdHolder;
import com.telveza.ads.core.provider.AdEventListener;
import com.telveza.ads.core.provider.AdRequest;

/**
 * Adapter for a network no adapter exists for: it shows an empty view, reported as loaded at once.
 */
public final class EmptyAdapter extends AdHolder {
    private AdEventListener<Ad> listener;
    private View view;

    @Override
    public final void init(final Context context, final AdRequest<Ad> request, final AdEventListener<Ad> listener) {
        super.init(context, request, listener);
        this.listener = listener;
        this.view = new View(context);
    }

    @Override
    public final void start() {
        // Before init, or with no listener set, start does nothing.
        if (listener != null) {
            listener.onLoaded(this);
        }
    }

    @Override
    public final void setListener(final AdEventListener<Ad> listener) {
        this.listener = listener;
    }

    @Override
    public final View getView() {
        // Null until init has run.
        return view;
    }
}
