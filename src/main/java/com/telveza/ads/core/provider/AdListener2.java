package com.telveza.ads.core.provider;

import com.telveza.ads.core.model.Ad;

public interface AdListener2<T extends Ad>
{

    public abstract void onClosed(AdSource<T> adsource);

    public abstract void onFailed2(AdSource<T> adsource);

    public abstract void onLoaded(AdSource<T> adsource);

    public abstract void onShown();

    public abstract void onStart();
}
