package com.telveza.ads.banners.widget;

/**
 * Callback listener for banner events.
 */
public interface BannerListener {

}
