package com.telveza.ads.banners.model;

// Exposed to the page scripts as "htmlout".
final class JsBridge {
    private JsBridge(final MraidBannerAdapter2 adapter) {
        super();

        this.adapter = adapter;
    }

    /**
     * The byte argument is ignored. This constructor only exposes the private one to the package.
     */
    JsBridge(final MraidBannerAdapter2 adapter, byte b) {
        this(adapter);
    }

    final MraidBannerAdapter2 adapter;

}
