/*
 * Checked exception that can be built from a message, from a wrapped cause, or from neither.
 */
package com.telveza.ads.banners.model;

@SuppressWarnings("serial")
public final class AdAdapterException extends Exception {
    public AdAdapterException(final String message) {
        super(message);
    }

    public AdAdapterException() {
    }

    public AdAdapterException(final Throwable throwable) {
        super(throwable);
    }
}
