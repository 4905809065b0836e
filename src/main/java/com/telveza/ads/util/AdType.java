package com.telveza.ads.util;

/**
 * The ad_type values getAdType accepts, matched after upper-casing.
 */
enum AdType {
    LITE,
    AGGRESSIVE,
    MEDIUM
}
