/*
 * Reads ad settings from string resources that PlaceholderProvider resolves by name.
 * getStringResource turns any exception during the lookup into an empty string.
 */
package com.telveza.ads.util;

import android.content.Context;
import android.text.TextUtils;

import com.telveza.ads.resources.PlaceholderProvider;

public final class AdInfo {


    /**
     * Accepts ad_type only when its upper-cased form names an AdType constant, and returns the
     * value lower-cased. For example, "Medium" gives "medium", while "" or "banner" makes valueOf
     * throw and gives "custom".
     */
    public static String getAdType(Context context) {
        String adType = null;
        String resonseType = getStringResource("ad_type", context);
        try {
            adType = AdType.valueOf(resonseType.toUpperCase()).toString();
        } catch (Exception e) {
            DebugLog.info("AdTypeException", e.getMessage());
        }

        if (TextUtils.isEmpty(resonseType) || adType == null) {
            adType = "custom";
        } else {
            adType = resonseType.toLowerCase();
        }
        return adType;
    }

    private static String getStringResource(String resonseType, Context context) {
        String stringResponse = "";
        try {
            stringResponse = context.getString(PlaceholderProvider.getResourceId(resonseType, "string", context));
        } catch (Exception e) {
            DebugLog.debug("StringAdTypeException", e.getMessage());
        }
        return stringResponse;
    }


    public static String getCampaign(Context context) {
        return getStringResource("campaign", context);
    }

    public static String getCreatedDate(Context context) {
        return getStringResource("created_date", context);
    }
}
