package com.telveza.ads.app;

/**
 * Tells ad loads whether they run as a preload; HtmlLoadTask passes the flag on with each request.
 */
public final class PreloadService {

    /**
     * True while ads are being fetched ahead of display rather than for an immediate show.
     */
    public static volatile boolean isPreloading = false;
}
