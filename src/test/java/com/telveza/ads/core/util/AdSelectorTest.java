/*
 * Checks how AdSelector picks the next ad of a placement under each show logic, and how reported
 * failures steer later picks. Selection state survives between separate select calls for the same
 * placement object, so each assertion depends on the calls before it.
 */
package com.telveza.ads.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.telveza.ads.core.model.Ad;
import com.telveza.ads.core.model.AdPlacement;
import com.telveza.ads.core.model.AdPlacementType;
import com.telveza.ads.core.model.AdTarget;
import com.telveza.ads.core.model.ShowLogic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The selection rules the banners rest on: show logic, failed ads per type, and the reset once all failed. */
@RunWith(RobolectricTestRunner.class)
public class AdSelectorTest {

    private final Context app = RuntimeEnvironment.getApplication();

    private static AdPlacement<Ad> placement(ShowLogic logic, String... names) {
        List<Ad> ads = new ArrayList<>();
        // Each ad's key list holds only its own name plus "-key", so ads stay distinct when
        // compared.
        for (String n : names) ads.add(new Ad(n, Collections.singletonList(n + "-key"), 0.1, 0.1, 30));
        return new AdPlacement<>(AdPlacementType.MMA, logic, 30, 10, ads, 0, true, false, AdTarget.BACKGROUND, false, 0, 0);
    }

    /**
     * Passes null where the selector takes its second argument and reads one pick from a fresh
     * select call.
     */
    private Ad next(AdPlacement<Ad> placement, String type) {
        return AdSelector.select(placement, null, app, type).next();
    }

    @Test
    public void waterflowSkipsFailedAdsOfItsTypeUntilAllHaveFailed() {
        AdPlacement<Ad> p = placement(ShowLogic.WATERFLOW, "a", "b");
        assertEquals("a", next(p, "banner").getName());
        // The failure is recorded under "banner" only, so the next "banner" pick moves on to "b".
        AdSelector.select(p, null, app, "banner").reportFailed(p.getAds().get(0));
        assertEquals("b", next(p, "banner").getName());
        // A different type string has its own failure record, so "a" is still offered there.
        assertEquals("a", next(p, "banner_debug").getName());
        AdSelector.select(p, null, app, "banner").reportFailed(p.getAds().get(1));
        // With every ad of the type failed, the record resets and selection starts again from "a".
        assertEquals("a", next(p, "banner").getName());
    }

    @Test
    public void seqRotatesRandomStaysInPlacementEmptyGivesNull() {
        AdPlacement<Ad> seq = placement(ShowLogic.SEQ, "a", "b", "c");
        StringBuilder order = new StringBuilder();
        for (int i = 0; i < 4; i++) order.append(next(seq, "banner").getName());
        // SEQ wraps around: the fourth pick after a, b, c is a again.
        assertEquals("abca", order.toString());
        AdPlacement<Ad> random = placement(ShowLogic.RANDOM, "a", "b");
        for (int i = 0; i < 10; i++) assertTrue(random.getAds().contains(next(random, "banner")));
        // A placement built with no names has no ads, so the pick is null.
        assertNull(next(placement(ShowLogic.ALL), "banner"));
    }
}
