/*
 * Names where an ad comes from; unknown names fall back to INTERNAL.
 */
package com.telveza.ads.core.model;

public enum AdSource {

    SDK,
    INTERNAL,
    VAST
}
