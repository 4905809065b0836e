package com.telveza.ads.core.model;

import java.io.Serializable;

/**
 * The ad an overlay screen shows: its image, the url a click opens and the id a click is tracked by.
 */
public final class OverlayAd implements Serializable {

    /**
     * All three fields are set once in the constructor; String and long fields let the whole ad
     * serialize with no custom handling.
     */
    private final String imageUrl;
    private final String clickUrl;
    private final long id;

    public OverlayAd(final String imageUrl, final String clickUrl, final long id) {
        this.imageUrl = imageUrl;
        this.clickUrl = clickUrl;
        this.id = id;
    }

    public final String getImageUrl() {
        return imageUrl;
    }

    public final String getClickUrl() {
        return clickUrl;
    }

    public final long getId() {
        return id;
    }
}
