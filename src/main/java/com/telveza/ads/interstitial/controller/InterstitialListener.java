/*
 * Callback type accepted by InterstitialManager.setListener; it declares no methods.
 */
package com.telveza.ads.interstitial.controller;

public interface InterstitialListener {
}
