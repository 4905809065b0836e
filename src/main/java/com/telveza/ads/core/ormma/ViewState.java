package com.telveza.ads.core.ormma;

/**
 * ORMMA state of a rich media ad view; only DEFAULT lets new markup be loaded.
 */
public enum ViewState {
    /**
     * Lowercased, the names are the state strings sent to the page, such as 'expanded'.
     */
    DEFAULT, RESIZED, EXPANDED
}
