/*
 * Decides whether loaded placement options may be shown. validate runs three checks in order,
 * stops at the first that fails and tags each log line with the caller's type label. A missing
 * placement is logged as an error, and ads switched off or an empty ad list as debug messages.
 */
package com.telveza.ads.core.util;

import android.content.Context;

import com.telveza.ads.core.model.AdParameters;
import com.telveza.ads.core.model.AdPlacement;
import com.telveza.ads.util.AdLog;

/**
 * Checks that loaded placement options can be shown: present, ads enabled and at least one ad.
 */
public final class AdValidator {

    private static AdValidator instance;

    private AdValidator() {
    }

    /**
     * The context is not used; the first call creates the one shared instance under the class
     * lock.
     */
    public static synchronized AdValidator getInstance(Context context) {
        if (instance == null) {
            instance = new AdValidator();
        }
        return instance;
    }

    public boolean validate(AdParameters params, AdPlacement<?> placement, String type) {
        if (placement == null) {
            AdLog.logError("AdValidator", type + ": no placement options");
            return false;
        }
        if (!placement.isAiEnabled()) {
            AdLog.logDebug("AdValidator", type + ": ads disabled");
            return false;
        }
        if (placement.getAds().isEmpty()) {
            AdLog.logDebug("AdValidator", type + ": no ads");
            return false;
        }
        return true;
    }
}
