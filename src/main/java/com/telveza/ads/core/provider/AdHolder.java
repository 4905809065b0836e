/*
 * Base for ad loaders that keeps the ad, request and listener given to init, and forwards click
 * and failure events to that listener with itself as the source. getAd returns null until init has
 * run, and notifications are dropped when the listener is null.
 */
package com.telveza.ads.core.provider;

import android.content.Context;

import com.telveza.ads.core.model.Ad;

public abstract class AdHolder
    implements AdLoader
{

    private Ad ad;
    private AdRequest<Ad> request;
    private AdEventListener<Ad> listener;

    public AdHolder()
    {
    }

    @Override
    public void init(Context context, AdRequest<Ad> request, AdEventListener<Ad> listener)
    {
        ad = request.getAd();
        this.request = request;
        this.listener = listener;
    }

    @Override
    public final Ad getAd()
    {
        return ad;
    }

    protected final void notifyFailed()
    {
        if (listener != null)
        {
            listener.onFailed(this);
        }
    }

    public final void notifyClicked()
    {
        if (listener != null)
        {
            listener.onClicked(this);
        }
    }
}
