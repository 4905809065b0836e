/*
 * Event kinds for trackEvent, which maps each to a short "event" code.
 */
package com.telveza.ads.analytics;

public enum EventType {
    DOWNLOAD, CLICK,INSTALL, CONVERSION, IMPRESSION, ADPATH_CONV, TARGET_URL, OPEN_APPWALL, OPEN_TIMER
}
