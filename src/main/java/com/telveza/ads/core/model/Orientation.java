/*
 * Orientation values; UNKNOWN keeps orientation out of the AdParameters parameter maps.
 */
package com.telveza.ads.core.model;

public enum Orientation {
	PORTRAIT, LANDSCAPE, UNKNOWN
}
