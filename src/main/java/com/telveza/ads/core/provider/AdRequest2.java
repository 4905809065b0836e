package com.telveza.ads.core.provider;

import com.telveza.ads.core.model.Ad;
import com.telveza.ads.core.model.AdParameters;

public final class AdRequest2<T extends Ad>
{

    private final T ad;
    private final AdParameters parameters;

    public AdRequest2(T ad1, AdParameters adparameters)
    {
        ad = ad1;
        parameters = adparameters;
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
