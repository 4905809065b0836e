/*
 * Runs ExampleActivity against a local AdServer started on the default data. The first child of
 * the activity's layout is a BannerWallView, which must hold one BannerView per 50 dp slot of its
 * height, each with parameters and one child. The wall is then measured and laid out at one and a
 * half slots. Only the first banner may stay; every other banner must lose its parameters and its
 * parent. The finally block ends SdkThreads and stops the server even when an assertion fails.
 */
package com.telveza.ads.banners.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.calvotor.ultimate.mortal.kombat.el.start.ExampleActivity;
import com.telveza.ads.net.ServerFixture;
import com.telveza.ads.searchbox.widget.SdkThreads;
import com.telveza.adserver.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BannerWallViewTest {

    @Test
    public void fillsItsHeightWithBannersAndDestroysThoseThatNoLongerFit() throws Exception {
        AdServer server = ServerFixture.start(AdServer.DEFAULT_DATA);
        try {
            ExampleActivity example = Robolectric.buildActivity(ExampleActivity.class).setup().get();
            ViewGroup layout = (ViewGroup) ((ViewGroup) example.findViewById(android.R.id.content)).getChildAt(0);
            BannerWallView wall = (BannerWallView) layout.getChildAt(0);
            int slot = Math.round(50 * example.getResources().getDisplayMetrics().density);
            // The number of banners is the height divided by the slot, rounded down. For example,
            // a 420 px wall with 50 px slots holds 8.
            int count = wall.getHeight() / slot;
            assertTrue(count >= 4);
            assertEquals(count, wall.getChildCount());
            List<BannerView> banners = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                BannerView banner = (BannerView) wall.getChildAt(i);
                banners.add(banner);
                assertNotNull(banner.getParams());
                assertEquals(1, banner.getChildCount());
            }
            ServerFixture.idleUntil(() -> server.requests().stream()
                    .filter(r -> r.path().startsWith("/ad/1.0/ad.json")).count() >= 1);

            wall.measure(View.MeasureSpec.makeMeasureSpec(wall.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(slot + slot / 2, View.MeasureSpec.EXACTLY));
            wall.layout(0, 0, wall.getWidth(), slot + slot / 2);
            assertEquals(1, wall.getChildCount());
            // The identity check (==) shows that the first banner is kept as the same object, not
            // rebuilt.
            assertTrue(banners.get(0) == wall.getChildAt(0) && banners.get(0).getParams() != null);
            for (BannerView removed : banners.subList(1, count)) {
                assertNull(removed.getParams());
                assertNull(removed.getParent());
            }
        } finally {
            SdkThreads.finish();
            server.stop();
        }
    }
}
