package com.telveza.ads.util;

/**
 * Holds a string value and a boolean flag set at construction. The no-argument constructor leaves
 * the value null and the flag false.
 */
public final class StringFlag {

    private String stringValue;
    private boolean booleanValue;

    public StringFlag() {
    }

    public StringFlag(String stringValue, boolean booleanValue) {
        this.stringValue = stringValue;
        this.booleanValue = booleanValue;
    }


    public final String getValue() {
        return stringValue;
    }

    public final boolean isEnabled() {
        return booleanValue;
    }
}
