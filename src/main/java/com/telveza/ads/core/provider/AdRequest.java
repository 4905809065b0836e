/*
 * Pairs an ad with the parameters it is requested with; AdHolder.init takes its ad from here.
 */
package com.telveza.ads.core.provider;

import com.telveza.ads.core.model.Ad;
import com.telveza.ads.core.model.AdParameters;

public final class AdRequest<T extends Ad>
{

    private final T ad;
    private final AdParameters parameters;

    public AdRequest(T ad, AdParameters parameters)
    {
        this.ad = ad;
        this.parameters = parameters;
    }

    public final T getAd()
    {
        return ad;
    }

    public final AdParameters getParameters()
    {
        return parameters;
    }
}
