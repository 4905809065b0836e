/*
 * OrmmaInterface over a rich media web view and its ad request that also keeps the owning
 * HtmlBannerAdapter; HtmlBannerAdapter.init installs it on the web view.
 */
package com.telveza.ads.banners.model;

import com.telveza.ads.core.model.Ad;
import com.telveza.ads.core.ormma.OrmmaInterface;
import com.telveza.ads.core.provider.AdRequest;
import com.telveza.ads.core.widget.RichMediaWebView;

final class BannerViewHelper extends OrmmaInterface {

    final HtmlBannerAdapter adapter;

    BannerViewHelper(final HtmlBannerAdapter adapter, final RichMediaWebView view, final AdRequest<Ad> request) {
        super(view, request);
        this.adapter = adapter;
    }

}
