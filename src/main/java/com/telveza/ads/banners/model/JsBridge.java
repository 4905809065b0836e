package com.telveza.ads.banners.model;

// Exposed to the page scripts as "htmlout".
final class JsBridge {
    private JsBridge(final HtmlBannerAdapter adapter) {
        super();

        this.adapter = adapter;
    }

    /**
     * The byte argument is ignored. This constructor only exposes the private one to the package.
     */
    JsBridge(final HtmlBannerAdapter adapter, byte b) {
        this(adapter);
    }

    final HtmlBannerAdapter adapter;

}
