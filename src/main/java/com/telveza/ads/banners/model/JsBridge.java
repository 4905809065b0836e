package com.telveza.ads.banners.model;

// Exposed to the page scripts as "htmlout".
final class JsBridge {
    JsBridge(final HtmlBannerAdapter adapter) {
        super();

        this.adapter = adapter;
    }

    final HtmlBannerAdapter adapter;

}
