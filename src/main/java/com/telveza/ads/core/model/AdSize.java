/*
 * Immutable width and height pair with preset static sizes; AdParametersBuilder defaults to
 * BANNER.
 */
package com.telveza.ads.core.model;

import java.io.Serializable;

public final class AdSize implements Serializable {

    public static AdSize FLUID = new AdSize(-1, -1);
    public static AdSize FLUID_WIDTH = new AdSize(1, -1);
    public static AdSize BANNER = new AdSize(320, 50);
    public static AdSize MEDIUM_RECTANGLE = new AdSize(300, 50);
    public static AdSize LARGE_BANNER = new AdSize(468, 60);
    public static AdSize LEADERBOARD = new AdSize(728, 90);
    public static AdSize PORTRAIT_FULLSCREEN = new AdSize(320, 480);
    public static AdSize LANDSCAPE_FULLSCREEN = new AdSize(480, 320);
    public static AdSize TABLET_PORTRAIT = new AdSize(768, 1024);
    public static AdSize TABLET_LANDSCAPE = new AdSize(1024, 768);

    private final int width;
	private final int height;

	public AdSize(final int width, final int height) {
		this.width = width;
		this.height = height;
	}

	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}

	/**
	 * Equality compares only width and height, so new AdSize(320, 50) equals BANNER.
	 */
	@Override
	public final boolean equals(final Object obj) {
		if (obj instanceof AdSize) {
			final AdSize another = (AdSize) obj;
			return another.width == width && another.height == height;
		}
		return false;
	}
}
