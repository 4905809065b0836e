/*
 * Gender values; UNKNOWN keeps gender out of the AdParameters parameter maps.
 */
package com.telveza.ads.core.model;

public enum Gender {
	MALE, FEMALE, UNKNOWN
}
