/*
 * Parses one ad placement config from JSON and keeps it as an immutable value. The value holds the
 * placement type, show logic, refresh rates in seconds, the list of ads and global options. parse
 * reads three sections, "ad_pl_opt", "ad_pl_ans" and "global_opt", and builds each ad as either an
 * Ad or an AdDescriptor depending on the requested class.
 */
package com.telveza.ads.core.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdPlacement<T extends Ad> implements Serializable {
    private final AdPlacementType type;

    private final ShowLogic showLogic;
    private final int refreshRate;
    private final int refreshRateFailed;

    private final List<T> ads;

    private final int disableThreshold;
    private final boolean aiEnabled;
    private final boolean acEnabled;
    private final boolean acSecure;
    private final AdTarget acTarget;
    private final int defaultDelay;
    private final double timeDelay;

    public AdPlacement(AdPlacementType type, ShowLogic showLogic, int refreshRate, int refreshRateFailed, List<T> ads, int disableThreshold, boolean aiEnabled, boolean acEnabled, AdTarget acTarget, boolean acSecure, int defaultDelay, double timeDelay) {
        this.type = type;

        this.showLogic = showLogic;
        this.refreshRate = refreshRate;
        this.refreshRateFailed = refreshRateFailed;

        // Read-only view over the list passed in; parse hands over a fresh list, so nothing else
        // holds it.
        this.ads = Collections.unmodifiableList(ads);

        this.disableThreshold = disableThreshold;
        this.aiEnabled = aiEnabled;
        this.acEnabled = acEnabled;
        this.acTarget = acTarget;
        this.acSecure = acSecure;
        this.defaultDelay = defaultDelay;
        this.timeDelay = timeDelay;
    }

    public static <E extends Ad> AdPlacement<E> parse(JSONObject jsonObject, Class<E> clazz) throws JSONException {
        JSONObject adPlOpt = jsonObject.getJSONObject("ad_pl_opt");

        AdPlacementType type;
        ShowLogic showLogic;
        try {
            // Values are upper-cased with Locale.US so the match against enum names does not
            // depend on the device locale; "dialog" becomes DIALOG, and a missing "type" means
            // FULLSCREEN.
            type = adPlOpt.has("type") ? AdPlacementType.valueOf(adPlOpt.getString("type").toUpperCase(Locale.US)) : AdPlacementType.FULLSCREEN;
            showLogic = ShowLogic.valueOf(adPlOpt.getJSONArray("showlogic").getString(0).toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            throw new JSONException("Illegal argument");
        }
        // Both rates are in seconds and default to 10 when absent.
        final int refreshRate = adPlOpt.optInt("refreshrate", 10);
        final int refreshRateFailed = adPlOpt.optInt("refreshrate_failed", 10);

        final JSONArray jsonArray = jsonObject.getJSONArray("ad_pl_ans");
        List<E> adList = new ArrayList<E>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonAd = jsonArray.getJSONObject(i);
            Ad ad;
            // Only AdDescriptor and Ad are accepted as the class; any other class fails before any
            // ad is read. An empty "ad_pl_ans" array yields an empty list.
            if (clazz == AdDescriptor.class) {
                ad = AdDescriptor.fromJson(jsonAd);
            } else if (clazz == Ad.class) {
                ad = Ad.fromJson(jsonAd);
            } else {
                throw new JSONException("Unknown exception");
            }

            // Confirms the parsed object fits the requested type before the unchecked cast below.
            if (!clazz.isAssignableFrom(ad.getClass())) throw new JSONException("Illegal argument");
            adList.add((E) ad);
        }

        JSONObject globalOpt = jsonObject.getJSONObject("global_opt");
        final int disableThreshold = globalOpt.getInt("disable_threshold");
        final boolean aiEnabled = globalOpt.getBoolean("ai_enabled");
        final boolean acEnabled = globalOpt.getBoolean("ac_enabled");
        // ac_secure is optional and defaults to false, while the three keys above are required.
        final boolean acSecure = globalOpt.has("ac_secure") ? globalOpt.getBoolean("ac_secure") : false;
        AdTarget adTarget = AdTarget.BACKGROUND;
        if (globalOpt.has("ac_target")) {
            String adTargetS = globalOpt.getString("ac_target");
            if (adTargetS != null) {
                // "fg" maps to FOREGROUND and "bt" to BOTH; any other string, or a missing key,
                // leaves BACKGROUND.
                if ("fg".equals(adTargetS)) {
                    adTarget = AdTarget.FOREGROUND;
                } else if ("bt".equals(adTargetS)) {
                    adTarget = AdTarget.BOTH;
                }
            }
        }

        double timeDelay = globalOpt.optDouble("td", 0);

        int defaultDelay = globalOpt.optInt("dd", 0);

        return new AdPlacement<E>(type, showLogic, refreshRate, refreshRateFailed, adList, disableThreshold, aiEnabled, acEnabled, adTarget, acSecure, defaultDelay, timeDelay);
    }

    public final ShowLogic getShowLogic() {
        return showLogic;
    }

    public final boolean isAiEnabled() {
        return aiEnabled;
    }

    public final List<T> getAds() {
        return ads;
    }

    /**
     * Converts the stored seconds to milliseconds, so 10 becomes 10000.
     */
    public final long getRefreshRateMillis() {
        return refreshRate * 1000;
    }

    public final long getRefreshRateFailedMillis() {
        return refreshRateFailed * 1000;
    }

    public final int getDisableThreshold() {
        return disableThreshold;
    }

    public final AdTarget getAcTarget() {
        return acTarget;
    }

    public final boolean isAcSecure() {
        return acSecure;
    }

    public final int getDefaultDelay() {
        return defaultDelay;
    }

    public final double getTimeDelay() {
        return timeDelay;
    }
}
