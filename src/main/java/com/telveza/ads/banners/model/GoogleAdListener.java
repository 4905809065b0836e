/*
 * Google Mobile Ads AdListener holding the GoogleAdViewAdapter, which start registers on the ad
 * view.
 */
package com.telveza.ads.banners.model;

import com.google.android.gms.ads.AdListener;

final class GoogleAdListener extends AdListener {
    final GoogleAdViewAdapter adapter;
    GoogleAdListener(final GoogleAdViewAdapter adapter) {
        super();
        this.adapter = adapter;
    }

}
