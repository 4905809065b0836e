package com.telveza.ads.core.model;

import java.io.Serializable;

/**
 * One app wall campaign as listed by the server: title, icon, extra images and the link it opens.
 */
public final class AdItem implements Serializable {

    private final String title;
    private final String packageName;
    private final String[] images;
    private final String image;
    private final String link;

    /**
     * payout, description and type are given by the server but not shown or sent by the wall.
     */
    public AdItem(final double payout, final String description, final String title, final String packageName,
                  final String[] images, final String type, final String image, final String link) {
        this.title = title;
        this.packageName = packageName;
        // The array is stored and returned as given, so changes made through either side show in
        // both.
        this.images = images;
        this.image = image;
        this.link = link;
    }

    public final String getTitle() {
        return title;
    }

    /**
     * The campaign is named by the package it promotes.
     */
    public final String getCampaign() {
        return packageName;
    }

    public final String[] getImages() {
        return images;
    }

    public final String getImage() {
        return image;
    }

    public final String getLink() {
        return link;
    }
}
