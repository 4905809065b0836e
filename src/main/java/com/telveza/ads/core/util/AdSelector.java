package com.telveza.ads.core.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.telveza.ads.core.model.Ad;
import com.telveza.ads.core.model.AdParameters;
import com.telveza.ads.core.model.AdPlacement;
import com.telveza.ads.core.model.ShowLogic;
import com.telveza.ads.util.AdLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Picks the next ad of a placement by its show logic and remembers, per ad type, the rotation
 * position and the ads that failed until all of them have failed.
 */
public final class AdSelector<T extends Ad> {

    /**
     * Name of the preferences file. Keys inside it are the type plus ".failed" or ".index", so
     * state persists per ad type across restarts.
     */
    private static final String PREFS = "com.telveza.ads.core.util.AdSelector";
    private static final Random random = new Random();

    private final AdPlacement<T> placement;
    private final SharedPreferences prefs;
    private final String type;

    private AdSelector(AdPlacement<T> placement, Context context, String type) {
        this.placement = placement;
        // Taken from the application context, so the selector holds no activity.
        this.prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.type = type;
    }

    public static <T extends Ad> AdSelector<T> select(AdPlacement<T> placement, AdParameters params, Context context, String type) {
        return new AdSelector<T>(placement, context, type);
    }

    /**
     * ALL and WATERFLOW take the first ad that has not failed, SEQ and RR the next one after the
     * last shown, RANDOM any of them. Null when the placement holds no ads.
     */
    public T next() {
        // The lock is the class, so every selector of every type shares it and preference reads
        // and writes do not interleave.
        synchronized (AdSelector.class) {
            List<T> ads = placement.getAds();
            if (ads.isEmpty()) {
                return null;
            }
            // Only read here; reportFailed copies the set before changing it.
            Set<String> failed = prefs.getStringSet(type + ".failed", new HashSet<String>());
            List<T> candidates = new ArrayList<T>();
            for (T ad : ads) {
                if (!failed.contains(ad.getKeyId())) {
                    candidates.add(ad);
                }
            }
            // When every ad has failed, all are candidates again and failures are ignored for this
            // pick.
            if (candidates.isEmpty()) {
                candidates.addAll(ads);
                failed = new HashSet<String>();
            }
            T picked;
            ShowLogic logic = placement.getShowLogic();
            if (logic == ShowLogic.SEQ || logic == ShowLogic.RR) {
                // Example: with 3 ads, stored index 1 and the ad at 1 failed, i ends at 1, ads[2]
                // is picked and 0 is stored. The loop ends because at least one ad is outside
                // failed.
                int start = prefs.getInt(type + ".index", 0);
                int i = 0;
                while (failed.contains(ads.get((start + i) % ads.size()).getKeyId())) {
                    i++;
                }
                picked = ads.get((start + i) % ads.size());
                // Stores the position after the picked ad, so the next call starts there; the
                // modulo also keeps a stale index inside a shrunken list.
                prefs.edit().putInt(type + ".index", (start + i + 1) % ads.size()).apply();
            } else if (logic == ShowLogic.RANDOM) {
                picked = candidates.get(random.nextInt(candidates.size()));
            } else {
                // ALL, WATERFLOW and any other logic take the first ad that has not failed, in
                // placement order.
                picked = candidates.get(0);
            }
            AdLog.logDebug("AdSelector", type + " " + logic + " -> " + picked);
            return picked;
        }
    }

    /**
     * Marks the ad failed for this type; once every ad of the placement has failed all are
     * allowed again.
     */
    public void reportFailed(T ad) {
        if (ad == null) {
            return;
        }
        synchronized (AdSelector.class) {
            // Copied because the set getStringSet returns must not be modified in place.
            Set<String> failed = new HashSet<String>(prefs.getStringSet(type + ".failed", new HashSet<String>()));
            failed.add(ad.getKeyId());
            boolean allFailed = true;
            for (T each : placement.getAds()) {
                // Ids in failed that no longer belong to the placement do not count toward
                // allFailed.
                allFailed &= failed.contains(each.getKeyId());
            }
            if (allFailed) {
                // Clearing also drops ids that are no longer in the placement.
                failed.clear();
            }
            prefs.edit().putStringSet(type + ".failed", failed).apply();
        }
    }
}
