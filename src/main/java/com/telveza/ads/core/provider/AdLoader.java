/*
 * Contract for an ad source that is initialised with a request and a listener, then started, and
 * that supplies a View to display.
 */
package com.telveza.ads.core.provider;

import android.content.Context;
import android.view.View;

import com.telveza.ads.core.model.Ad;

public interface AdLoader
    extends AdSource<Ad>
{

    @Override
    public abstract Ad getAd();

    public abstract View getView();

    public abstract void init(Context context, AdRequest<Ad> request, AdEventListener<Ad> listener);

    public abstract void start();
}
