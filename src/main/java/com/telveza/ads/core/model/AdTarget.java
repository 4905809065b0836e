/*
 * Targets picked by AdPlacement.parse from "fg", "bt", or a BACKGROUND default.
 */
package com.telveza.ads.core.model;

public enum AdTarget {
    FOREGROUND, BACKGROUND , BOTH
}
