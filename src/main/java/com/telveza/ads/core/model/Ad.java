/*
 * Holds one ad entry from a loading config: a name, an ordered read-only list of keys, a price
 * range and a refresh rate. Instances are built directly or parsed from JSON by fromJson. Matching
 * between entries goes through isSameAs, and identifying strings come from getKeyId; both depend
 * on the name and on the key order.
 */
package com.telveza.ads.core.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an ad description as placed in an ad loading config.
 */
public class Ad implements Serializable {
    private final List<String> regKeys;
    private final double minPrice;
    private final double maxPrice;
    private final int refreshRate;
    private final String name;

    /**
     * Public and mutable; only toString reads it, appending it after the refresh rate.
     */
    public String suffix;

    public Ad(String name, List<String> regKeys, double minPrice, double maxPrice, int refreshRate) {
        this.name = name;
        // Wraps the caller's list in a read-only view rather than copying it, so later changes the
        // caller makes to that list still show through.
        this.regKeys = Collections.unmodifiableList(regKeys);
        this.minPrice = minPrice;
        this.maxPrice = maxPrice;
        this.refreshRate = refreshRate;
    }

    public static Ad fromJson(JSONObject jsonObject) throws JSONException {
        // The "reg" array must exist and hold at least one string, or a JSONException is thrown.
        final JSONArray regKeys = jsonObject.getJSONArray("reg");
        if (regKeys.length() == 0) throw new JSONException("Regs array must contain at least one item");
        List<String> regList = new ArrayList<String>(regKeys.length());
        regList.add(regKeys.getString(0));
        for (int i = 1; i < regKeys.length(); i++) {
            regList.add(regKeys.getString(i));
        }

        final String name = jsonObject.getString("name");

        // "opt" is positional: index 0 is the minimum price, 1 the refresh rate, and 2 an optional
        // maximum price that falls back to the minimum; for example [0.5, 30] gives min 0.5,
        // refresh 30, max 0.5.
        final JSONArray opt = jsonObject.getJSONArray("opt");
        final int refreshRate = opt.getInt(1);
        final double minPrice = opt.getDouble(0);
        final double maxPrice = opt.optDouble(2, minPrice);

        return new Ad(name, regList, minPrice, maxPrice, refreshRate);
    }

    public final String getName() {
        return name;
    }

    // Always returns the first key; the argument is not used.
    public final String getFirstKey(int index) {
        return regKeys.size() <= 0 ? null : regKeys.get(0);
    }

    /**
     * True only when both names are equal and non-null and both key lists hold equal strings in
     * the same order; prices and refresh rate are ignored.
     */
    public final boolean isSameAs(Ad adDescription) {
        boolean result = false;
        if (adDescription != null && name != null && name.equals(adDescription.name)) {
            List<String> an = regKeys;
            List<String> ak = adDescription.regKeys;
            boolean akAnEquals = an.size() == ak.size();
            if (akAnEquals) {
                for (int i = 0; i < an.size(); i++) {
                    akAnEquals = an.get(i).equals(ak.get(i));
                    if (!akAnEquals) break;
                }
            }
            result = akAnEquals;
        }
        return result;
    }

    public final List<String> getRegKeys() {
        return regKeys;
    }

    /**
     * Joins the runtime class name, each key and the name with underscores; keys ["a","b"] and
     * name "x" give "com.telveza.ads.core.model.Ad_a_b_x", and a subclass puts its own class name
     * first.
     */
    public final String getKeyId() {
        StringBuilder sb = new StringBuilder(getClass().getName());
        sb.append("_");
        for (String key : regKeys) {
            sb.append(key).append("_");
        }
        sb.append(name);
        return sb.toString();
    }

    public final int getRefreshRate() {
        return refreshRate;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Ad: " + name);
        for (int i = 0; i < regKeys.size(); i++)
            sb.append(" Key" + i + ":" + regKeys.get(i));
        sb.append(" Refresh rate:" + refreshRate).append(suffix);
        return sb.toString();
    }
}
