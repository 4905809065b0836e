/*
 * Holds the outcome of an ad request: a validity flag, a message and the returned ad items as a
 * read-only list.
 */
package com.telveza.ads.core.model;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public final class AdResult implements Serializable {

    private final boolean valid;
    private final List<AdItem> items;
    private final String message;

    public AdResult(final boolean valid, final String message, final List<AdItem> items) {
        this.valid = valid;
        this.message = message;
        // Wraps the caller's list without copying, so callers of getItems cannot modify it, but
        // later changes made through the passed list still show.
        this.items = Collections.unmodifiableList(items);
    }

    public final List<AdItem> getItems() {
        return items;
    }
}
