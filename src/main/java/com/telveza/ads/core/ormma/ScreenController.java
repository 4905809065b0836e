package com.telveza.ads.core.ormma;

/**
 * Screen size in pixels as last measured, and the orientation worked out from it by recalculate.
 */
public final class ScreenController {
    private int screenWidth;
    private int screenHeight;
    private boolean landscape;

    public final void setScreenWidth(final int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public final void setScreenHeight(final int screenHeight) {
        this.screenHeight = screenHeight;
    }

    public final void recalculate() {
        // Equal width and height count as portrait. Call this after both setters, because the
        // setters do not update landscape.
        landscape = screenWidth > screenHeight;
    }
}
