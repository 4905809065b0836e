/*
 * Tests the AdDrawer that ExampleActivity places as the third child of its layout. Clicks on its
 * handle open and close the content, jumping or animating and ignored while locked. The first
 * opening requests /appwall and fills a GridView. Tapping an item sends cl and d events and opens
 * its market URL, and a failed load is requested again on the next opening. The feedback and rate
 * buttons start mail and market intents. A separate native-graphics test draws
 * RoundedButtonDrawable into a bitmap.
 */
package com.telveza.ads.searchbox.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.calvotor.ultimate.mortal.kombat.el.start.ExampleActivity;
import com.telveza.ads.net.ServerFixture;
import com.telveza.ads.ui.RoundedButtonDrawable;
import com.telveza.adserver.AdServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AdDrawerTest {
    private static Path data;
    private static AdServer server;
    private ExampleActivity example;
    private AdDrawer drawer;

    @BeforeClass
    public static void startServer() throws Exception {
        data = ServerFixture.copyDefaultData();
        server = ServerFixture.start(data);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        server.clearRequests();
        // Clears SDK singletons so a previous test's context and cached answers do not leak into
        // this drawer.
        ServerFixture.resetSdk();
        example = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) example.findViewById(android.R.id.content)).getChildAt(0);
        drawer = (AdDrawer) layout.getChildAt(2);
    }

    @After
    public void tearDown() throws InterruptedException {
        SdkThreads.finish();
    }

    private static <T extends View> T find(View view, Class<T> type, String text) {
        // Depth-first search over the view tree. When text is given the match is cast to Button,
        // so text works only for Button types.
        if (type.isInstance(view) && (text == null || text.equals(((Button) view).getText().toString()))) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private boolean appWallRequests(int count) {
        // True only for an exact count of /appwall requests, not for at least that many.
        return server.requests().stream().filter(r -> r.path().startsWith("/appwall")).count() == count;
    }

    /** Left edge of the content after a layout pass: the handle's width when open, the drawer's width when closed. */
    private int contentLeft() {
        // Runs the pending layout pass first, since getLeft reflects the last layout.
        shadowOf(Looper.getMainLooper()).idle();
        return drawer.content.getLeft();
    }

    @Test
    public void handleOpensAndClosesAtOnceAnimatedAndNotWhileLocked() {
        // With animation off each click jumps. Open leaves the content at the handle's width, and
        // closed pushes it to the drawer's full width.
        drawer.animateOnClick = false;
        drawer.handle.performClick();
        assertEquals(drawer.handle.getWidth(), contentLeft());
        drawer.handle.performClick();
        assertEquals(drawer.getWidth(), contentLeft());

        drawer.locked = true;
        drawer.handle.performClick();
        assertEquals(drawer.getWidth(), contentLeft());

        drawer.locked = false;
        drawer.animateOnClick = true;
        drawer.handle.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        // After 100 ms the slide is midway; after another 400 ms it has settled open at the
        // handle's width.
        int midway = contentLeft();
        assertTrue(midway > drawer.handle.getWidth() && midway < drawer.getWidth());
        shadowOf(Looper.getMainLooper()).idleFor(400, TimeUnit.MILLISECONDS);
        assertEquals(drawer.handle.getWidth(), contentLeft());
    }

    @Test
    public void openingLoadsTheAppWallAndTappingAnItemTracksAndOpensIt() throws Exception {
        drawer.toggle();
        GridView grid = find(drawer.content, GridView.class, null);
        // The default app wall data yields one item. Once it loads, the progress bar is hidden.
        ServerFixture.idleUntil(() -> grid.getAdapter().getCount() == 1);
        assertEquals(View.GONE, find(drawer.content, ProgressBar.class, null).getVisibility());
        assertTrue(appWallRequests(1));

        // Calls the grid's listener directly for position 0 with no item view.
        grid.getOnItemClickListener().onItemClick(grid, null, 0, 0);
        ServerFixture.idleUntil(() -> shadowOf(example).peekNextStartedActivity() != null);
        Intent opened = shadowOf(example).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("market://details?id=com.example.housegame", opened.getDataString());
        // Two events follow: cl tagged with the appwall request type, and d carrying the item's
        // package name.
        ServerFixture.idleUntil(() -> server.requests().stream().anyMatch(r -> "cl".equals(r.param("event"))
                && "appwall".equals(r.param("request_type"))));
        ServerFixture.idleUntil(() -> server.requests().stream().anyMatch(r -> "d".equals(r.param("event"))
                && "com.example.housegame".equals(r.param("packagename"))));
    }

    @Test
    public void failedLoadIsRetriedOnTheNextOpening() throws Exception {
        Path appWall = data.resolve("appwall");
        // Moving the appwall data away makes the request fail. It is moved back in finally.
        Path away = Files.move(appWall, data.resolve("appwall.away"));
        try {
            drawer.toggle();
            ServerFixture.idleUntil(() -> appWallRequests(1) && drawer.loadTask == null);
            // After the failed load ends, the progress bar stays visible.
            assertEquals(View.VISIBLE, find(drawer.content, ProgressBar.class, null).getVisibility());
            drawer.toggle();
            // Closing and reopening triggers a second request, showing the failed load is retried.
            drawer.toggle();
            ServerFixture.idleUntil(() -> appWallRequests(2));
        } finally {
            Files.move(away, appWall);
        }
    }

    @Test
    public void feedbackAndRateUsStartMailAndMarketIntents() {
        // Buttons are found by their label text.
        find(drawer.content, Button.class, "FEEDBACK").performClick();
        Intent mail = shadowOf(example).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        find(drawer.content, Button.class, "RATE US").performClick();
        Intent market = shadowOf(example).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=" + example.getPackageName(), market.getDataString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void buttonDrawableFillsWithItsBackgroundColour() {
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        RoundedButtonDrawable drawable = new RoundedButtonDrawable(Color.WHITE, Color.BLUE, 4);
        drawable.setBounds(0, 0, 40, 40);
        drawable.draw(new Canvas(bitmap));
        // The centre of the 40 x 40 bitmap lies away from the rounded corners, so it shows the
        // fill colour, blue.
        assertEquals(Color.BLUE, bitmap.getPixel(20, 20));
    }
}
