/*
 * Names the ad formats; unknown names fall back to IMAGE.
 */
package com.telveza.ads.core.model;

public enum AdType {

    IMAGE,
    APPWALL,
    INCENTAPPWALL,
    VIDEO,
    AUDIO,
    DIALOG
}
