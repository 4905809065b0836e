/*
 * Exercises OverlayActivity as ExampleActivity's button starts it, against a local AdServer whose
 * click.302 file holds a market URL. Before each test, recorded requests are cleared, the static
 * bitmap cache is emptied and the Choreographer is paused. Animation frames then advance only as
 * the looper clock is moved. Tests find the overlay's views by position: birdLayer's parent is the
 * root, child 0 of the root is tapped to close and child 3 to download. The download click goes
 * through the server's /click path and opens the resolved URL, and a cl event is tracked.
 */
package com.telveza.ads.overlay.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.util.LruCache;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.calvotor.ultimate.mortal.kombat.el.start.ExampleActivity;
import com.telveza.ads.core.model.OverlayAd;
import com.telveza.ads.core.widget.AsyncImageView;
import com.telveza.ads.net.ServerFixture;
import com.telveza.ads.searchbox.widget.SdkThreads;
import com.telveza.adserver.AdServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class OverlayActivityTest {
    private static AdServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        Path data = ServerFixture.copyDefaultData();
        // Written before the server starts, this URL is what the click request resolves to and
        // what the download test expects to open.
        Files.writeString(data.resolve("click.302"), "market://details?id=com.example.overlay");
        server = ServerFixture.start(data);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        server.clearRequests();
        // The SDK's image cache is static: each test fetches the ad image itself.
        ReflectionHelpers.<LruCache<?, ?>>getStaticField(AsyncImageView.class, "bitmapCache").evictAll();
        // The parachute swings forever: frames only as the clock moves, or idle() never returns.
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void tearDown() throws InterruptedException {
        SdkThreads.finish();
    }

    /** The overlay as the example's button starts it: extra_params and an OverlayAd. */
    private static OverlayActivity startFromExample() {
        ExampleActivity example = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) example.findViewById(android.R.id.content)).getChildAt(0);
        // The button is assumed to be the layout's second child. Its click only records an intent,
        // which then builds the overlay.
        layout.getChildAt(1).performClick();
        return Robolectric.buildActivity(OverlayActivity.class, shadowOf(example).getNextStartedActivity()).setup().get();
    }

    private static ViewGroup root(OverlayActivity overlay) {
        return (ViewGroup) overlay.birdLayer.getParent();
    }

    /** Frames run only as the clock moves (see setUp), so each wait step moves it by one frame. */
    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 2000 steps of 16 ms each, about 32 s of looper time, plus a 10 ms real sleep per
        // step so background threads can deliver.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private boolean requested(String path) {
        return server.requests().stream().anyMatch(r -> r.path().startsWith(path));
    }

    @Test
    public void showsArtAnimatesBirdsAndCloudsAndLoadsTheAdImage() throws Exception {
        OverlayActivity overlay = startFromExample();
        // The background drawable's name is built from birdVariant, so the expected resource
        // follows whichever variant was chosen.
        int fon = overlay.getResources().getIdentifier("bg_fon" + overlay.birdVariant, "drawable", overlay.getPackageName());
        assertEquals(fon, shadowOf(root(overlay).getBackground()).getCreatedFromResId());
        assertTrue(overlay.cloudLayer.getChildAt(0).getAnimation() instanceof TranslateAnimation);

        // Seven seconds of looper time lets the first bird be added and animated and a second
        // cloud appear.
        shadowOf(Looper.getMainLooper()).idleFor(7, TimeUnit.SECONDS);
        ImageView bird = (ImageView) overlay.birdLayer.getChildAt(0);
        assertTrue(bird.getAnimation() instanceof TranslateAnimation);
        assertTrue(((AnimationDrawable) bird.getDrawable()).isRunning());
        assertTrue(overlay.cloudLayer.getChildCount() >= 2);

        // The bitmap from the image url takes the place of the placeholder art.
        int placeholder = overlay.getResources().getIdentifier("placeholder", "drawable", overlay.getPackageName());
        // Done only once the drawable is a bitmap not created from the placeholder resource, which
        // means the downloaded image replaced it.
        idleUntil(() -> overlay.adImage.getDrawable() instanceof BitmapDrawable
                && shadowOf(overlay.adImage.getDrawable()).getCreatedFromResId() != placeholder);
        assertTrue(requested("/placeholder.png"));
    }

    @Test
    public void downloadTracksTheClickAndOpensTheResolvedUrl() throws Exception {
        OverlayActivity overlay = startFromExample();
        root(overlay).getChildAt(3).performClick();
        idleUntil(() -> shadowOf(overlay).peekNextStartedActivity() != null);
        Intent opened = shadowOf(overlay).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("market://details?id=com.example.overlay", opened.getDataString());
        assertTrue(requested("/click"));
        // Waits for the click event with id 1 that the example's ad is tracked under.
        idleUntil(() -> server.requests().stream()
                .anyMatch(r -> "cl".equals(r.param("event")) && "1".equals(r.param("id"))));
    }

    @Test
    public void unresolvableClickUrlIsOpenedAsItIs() throws Exception {
        OverlayActivity overlay = Robolectric.buildActivity(OverlayActivity.class).setup().get();
        // An OverlayAd is set directly. Its click URL points at a .invalid host, which never
        // resolves, so the URL is opened unchanged.
        overlay.setAd(new OverlayAd("http://s.filemirror.example/placeholder.png", "http://unknown.invalid/go", 2));
        root(overlay).getChildAt(3).performClick();
        idleUntil(() -> shadowOf(overlay).peekNextStartedActivity() != null);
        Intent opened = shadowOf(overlay).getNextStartedActivity();
        assertEquals("http://unknown.invalid/go", opened.getDataString());
    }

    @Test
    public void closeButtonAndAutoCloseTimerFinishIt() {
        OverlayActivity closed = startFromExample();
        root(closed).getChildAt(0).performClick();
        assertTrue(closed.isFinishing());

        OverlayActivity timed = startFromExample();
        // The auto-close fires between 29 and 30 s of looper time; one second before, the overlay
        // is still open.
        shadowOf(Looper.getMainLooper()).idleFor(29, TimeUnit.SECONDS);
        assertFalse(timed.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertTrue(timed.isFinishing());
    }

    @Test
    public void withoutExtrasStartsOnPlaceholderParametersAndDownloadDoesNothing() throws Exception {
        OverlayActivity overlay = Robolectric.buildActivity(OverlayActivity.class).setup().get();
        assertEquals("pub", overlay.parameters.getPublisherId());
        root(overlay).getChildAt(3).performClick();
        // The real sleep lets any background click work run, and the short idle then delivers its
        // result. Neither an activity nor a /click request appears.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(overlay).getNextStartedActivity());
        assertFalse(requested("/click"));
    }
}
