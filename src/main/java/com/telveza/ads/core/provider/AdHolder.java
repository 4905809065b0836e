package com.telveza.ads.core.provider;

import android.content.Context;

import com.telveza.ads.core.model.Ad;

public abstract class AdHolder
    implements AdLoader
{

    private Ad ad;
    private AdRequest2<Ad> request;
    private AdListener2<Ad> listener;

    public AdHolder()
    {
    }

    @Override
    public void init(Context context, AdRequest2<Ad> adrequest2, AdListener2<Ad> adlistener2)
    {
        ad = adrequest2.getAd();
        request = adrequest2;
        listener = adlistener2;
    }

    @Override
    public final Ad getAd()
    {
        return ad;
    }

    protected final void notifyReady()
    {
        if (listener != null)
        {
            listener.onFailed2(this);
        }
    }

    public final void notifyClosed()
    {
        if (listener != null)
        {
            listener.onClosed(this);
        }
    }
}
