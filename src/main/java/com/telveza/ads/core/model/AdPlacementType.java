/*
 * Placement kinds that AdPlacement.parse matches against upper-cased config text.
 */
package com.telveza.ads.core.model;

public enum AdPlacementType {
    MMA, FULLSCREEN, DIALOG, VIDEO
}
