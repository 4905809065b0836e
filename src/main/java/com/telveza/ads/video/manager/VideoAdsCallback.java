/*
 * Empty interface. VideoAdsManager stores one as its listener, but the interface has no methods to
 * call.
 */
package com.telveza.ads.video.manager;

public interface VideoAdsCallback {
}
