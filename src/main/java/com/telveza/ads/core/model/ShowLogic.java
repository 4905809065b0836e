/*
 * Show-logic modes matched against the first upper-cased "showlogic" entry in AdPlacement.parse.
 */
package com.telveza.ads.core.model;

public enum ShowLogic {
	ALL, RANDOM, SEQ, RR, WATERFLOW
}
