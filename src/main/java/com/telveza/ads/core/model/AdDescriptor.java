/*
 * Builds an ad descriptor from a JSON object. Registration ids come from the "reg" array, the id
 * from "name", prices and cache expiration from the positional "opt" array, and source and type
 * from "type" and "adtype". The private constructor is reached only through fromJson, which passes
 * the shared fields to Ad and keeps source and type here.
 */
package com.telveza.ads.core.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdDescriptor extends Ad implements Serializable {

    private final AdSource adSource;
    private final AdType adType;


    private AdDescriptor(final String adId, final List<String> registrationIds, final double minPrice,
                         final double maxPrice, final int cacheExpiration, final AdSource adSource, final AdType adType) {
        super(adId, registrationIds, minPrice, maxPrice, cacheExpiration);
        this.adSource = adSource;
        this.adType = adType;
    }

    /**
     * Throws JSONException when "reg" is empty, or when "reg", "name", "opt" or its first two
     * entries are missing or of the wrong kind; a missing "type" or "adtype" key also throws,
     * because only IllegalArgumentException is caught below.
     */
    public static AdDescriptor fromJson(final JSONObject object) throws JSONException {
        JSONArray registrations = object.getJSONArray("reg");
        if (registrations.length() == 0) {
            throw new JSONException("Regs array must contain at least one item");
        }
        List<String> registrationList = new ArrayList<String>(registrations.length());
        registrationList.add(registrations.getString(0));
        if (registrations.length() > 1) {
            for (int i = 1; i < registrations.length(); i++) {
                registrationList.add(registrations.getString(i));
            }
        }
        String adId = object.getString("name");
        JSONArray optimize = object.getJSONArray("opt");
        // "opt" is read by position: index 0 is the minimum price, 1 the expiration and 2 an
        // optional maximum that defaults to the minimum, so [0.5, 300] gives min 0.5, max 0.5,
        // expiration 300.
        int expiration = optimize.getInt(1);
        double minPrice = optimize.getDouble(0);
        double maxPrice = optimize.optDouble(2, minPrice);
        AdSource adSource;
        AdType adType;
        // An unknown name makes valueOf throw, and then both fields fall back together to INTERNAL
        // and IMAGE, even when only one name was unknown.
        try {
            adSource = AdSource.valueOf(object.getString("type").toUpperCase());
            adType = AdType.valueOf(object.getString("adtype").toUpperCase());
        } catch (IllegalArgumentException e) {
            adSource = AdSource.INTERNAL;
            adType = AdType.IMAGE;
        }
        return new AdDescriptor(adId, registrationList, minPrice, maxPrice, expiration, adSource, adType);
    }
}
