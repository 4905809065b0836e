/*
 * Collects AdParameters fields through chained setters that each return the builder, then produces
 * the immutable object with build(). Fields start from defaults: BANNER size, UNKNOWN gender and
 * orientation, market "default" and adType "custom". They can instead be copied from an existing
 * AdParameters or filled from app metadata by fromContext. step has no setter, so it stays 0
 * unless copied.
 */
package com.telveza.ads.core.model;

import android.content.Context;

import com.telveza.ads.resources.PlaceholderProvider;
import com.telveza.ads.util.AdInfo;

public final class AdParametersBuilder {
    private String publisherId;
    private String appKey;

    private String placementKey;
    private String affId;
    private int age;
    private Gender gender = Gender.UNKNOWN;
    private Double latitude;
    private Double longitude;

    private boolean debug;
    private boolean scaleToFit = false;

    private Orientation orientation = Orientation.UNKNOWN;
    private AdSize size = AdSize.BANNER;
    private String market = "default";

    private String adType = "custom";
    private String campaign;
    private String createdDate;

    private int step;

    public AdParametersBuilder() {
    }

    /**
     * Copies every field, including step, which makes this the only way to carry a non-zero step
     * into a new build.
     */
    public AdParametersBuilder(final AdParameters ap) {
        publisherId = ap.getPublisherId();
        appKey = ap.getAppKey();
        placementKey = ap.getPlacementKey();
        size = ap.getSize();
        affId = ap.getAffId();
        age = ap.getAge();
        gender = ap.getGender();
        latitude = ap.getLatitude();
        longitude = ap.getLongitude();
        debug = ap.isDebug();
        scaleToFit = ap.isScaleToFit();
        orientation = ap.getOrientation();
        market = ap.getMarket();
        adType = ap.getAdType();
        campaign = ap.getCampaign();
        createdDate = ap.getCreatedDate();
        step = ap.getStep();
    }

    /**
     * Reads the application key, publisher id and affiliate id through
     * PlaceholderProvider.getMetaData and throws NullPointerException naming the missing key if
     * any is absent. The checks run in that order, so only the first missing one is reported.
     */
    public static AdParametersBuilder fromContext(final Context context) {
        final AdParametersBuilder builder = new AdParametersBuilder();
        String s = null;

        s = PlaceholderProvider.getMetaData(context,
                "com.telveza.ads.APPLICATION_KEY");
        if (s == null) {
            throw new NullPointerException("com.telveza.ads.APPLICATION_KEY value must be set in manifest!");
        }
        builder.appKey(s);

        s = PlaceholderProvider.getMetaData(context,
                "com.telveza.ads.PUBLISHER_ID");
        if (s == null) {
            throw new NullPointerException("com.telveza.ads.PUBLISHER_ID value must be set in manifest!");
        }
        builder.publisherId(s);

        s = PlaceholderProvider.getMetaData(context,
                "com.telveza.ads.AFFILIATE_ID");
        if (s == null) {
            throw new NullPointerException("com.telveza.ads.AFFILIATE_ID value must be set in manifest!");
        }
        builder.affId(s);

        // The placement key is fixed here rather than read from metadata.
        builder.placementKey("r_game");

        // Unlike the three ids, a missing market is allowed and falls back to the same "default"
        // as the field initializer.
        s = PlaceholderProvider.getMetaData(context, "com.telveza.ads.MARKET");
        if(s == null) {
            s = "default";
        }
        builder.market(s);

        builder.createdDate(AdInfo.getCreatedDate(context));
        builder.campaign(AdInfo.getCampaign(context));

        // Replaces the "custom" default with whatever AdInfo returns for this context.
        builder.adType(AdInfo.getAdType(context));

        return builder;
    }

    public final AdParametersBuilder age(final int age) {
        this.age = age;
        return this;
    }

    public final AdParametersBuilder gender(final Gender gender) {
        this.gender = gender;
        return this;
    }

    public final AdParametersBuilder orientation(final Orientation orientation) {
        this.orientation = orientation;
        return this;
    }

    public final AdParametersBuilder size(final AdSize size) {
        this.size = size;
        return this;
    }

    public final AdParametersBuilder latitude(final Double latitude) {
        this.latitude = latitude;
        return this;
    }

    public final AdParametersBuilder publisherId(final String publisherId) {
        this.publisherId = publisherId;
        return this;
    }

    public final AdParametersBuilder debug(final boolean debug) {
        this.debug = debug;
        return this;
    }

    public final AdSize getSize() {
        return size;
    }

    /**
     * Only appKey, publisherId and affId are required. placementKey is not checked here, although
     * AdParameters.sign reads it.
     */
    public final AdParameters build() {
        if ((appKey == null) || (publisherId == null) || (affId == null)) {
            throw new IllegalArgumentException("You must specify publisherId, appKey and affiliateId");
        }
        return AdParameters.create(publisherId, appKey, placementKey, affId, age, gender,
                latitude, longitude, size, debug, scaleToFit, orientation,
                market, adType, campaign, createdDate, step);
    }

    public final AdParametersBuilder longitude(final Double longitude) {
        this.longitude = longitude;
        return this;
    }

    public final AdParametersBuilder appKey(final String appKey) {
        this.appKey = appKey;
        return this;
    }

    public final AdParametersBuilder scaleToFit(final boolean scaleToFit) {
        this.scaleToFit = scaleToFit;
        return this;
    }

    public final AdParametersBuilder placementKey(final String placementKey) {
        this.placementKey = placementKey;
        return this;
    }

    public final AdParametersBuilder affId(final String affId) {
        this.affId = affId;
        return this;
    }

    public final AdParametersBuilder market(final String market) {
        this.market = market;
        return this;
    }

    public final AdParametersBuilder adType(final String adType) {
        this.adType = adType;
        return this;
    }

    public final AdParametersBuilder campaign(final String campaign) {
        this.campaign = campaign;
        return this;
    }

    public final AdParametersBuilder createdDate(final String createdDate) {
        this.createdDate = createdDate;
        return this;
    }
}
