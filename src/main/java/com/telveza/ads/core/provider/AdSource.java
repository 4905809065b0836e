/*
 * Exposes a loaded ad and accepts a listener for its events.
 */
package com.telveza.ads.core.provider;

import com.telveza.ads.core.model.Ad;

public interface AdSource<T extends Ad>
{

    public abstract T getAd();

    public abstract void setListener(AdEventListener<T> listener);
}
