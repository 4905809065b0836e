/*
 * Callbacks for an ad's lifecycle; click, failure and load events receive the AdSource that raised
 * them.
 */
package com.telveza.ads.core.provider;

import com.telveza.ads.core.model.Ad;

public interface AdEventListener<T extends Ad>
{

    public abstract void onClicked(AdSource<T> adsource);

    public abstract void onFailed(AdSource<T> adsource);

    public abstract void onLoaded(AdSource<T> adsource);

    public abstract void onShown();

    public abstract void onStart();
}
