package com.telveza.ads.util;

/**
 * Download outcome callbacks that FileDownloader calls on the main thread.
 */
public interface LoadListener {

    void onLoaded(String assetName);

    void onFailed(String assetName);
}
