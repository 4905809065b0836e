/*
 * Labels which kind of load produced an AdResult.
 */
package com.telveza.ads.core.provider;

public enum AdResultType
{
    OPTIONS,
    AD,
    INTERSTITIAL,
    VIEW,
    APP_WALL
}
