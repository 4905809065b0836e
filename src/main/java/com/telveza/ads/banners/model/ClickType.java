/*
 * Two click destinations, in-app or browser, with a lookup by name that ignores case.
 */
package com.telveza.ads.banners.model;

public enum ClickType {
    INAPP,
    BROWSER;

    /**
     * "inapp" and "Browser" both resolve. Any other text, or null, falls through the loop and
     * returns null.
     */
    public static ClickType fromString(String value) {
        ClickType[] values = values();
        int length = values.length;

        for (int i = 0; i < length; ++i) {
            ClickType type = values[i];
            if (type.name().equalsIgnoreCase(value)) {
                return type;
            }
        }

        return null;
    }
}
