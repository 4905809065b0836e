/*
 * Runs video ads against a local ad server: a VAST answer is played, a non-VAST answer starts
 * nothing, and start, show and stop are called in the orders the tests need. One server on a copy
 * of the default data serves the whole class. Before each test the SDK is reset, the request log
 * is cleared, and a new activity with fresh parameters is built. After each test the manager is
 * stopped and the SDK's threads are let finish. Results are read from two sources: the intents the
 * activity starts and the requests the server logs.
 */
package com.telveza.ads.video.manager;

import static com.telveza.ads.net.ServerFixture.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.telveza.ads.core.model.AdParameters;
import com.telveza.ads.core.model.AdParametersBuilder;
import com.telveza.ads.core.model.AdSize;
import com.telveza.ads.net.ServerFixture;
import com.telveza.ads.searchbox.widget.SdkThreads;
import com.telveza.ads.video.vast.VastVideoAdapter;
import com.telveza.adserver.AdServer;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nexage.sourcekit.vast.VASTPlayer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Video ads against the ad server stand-in — VAST load and play, non-VAST failures, start/stop. */
@RunWith(RobolectricTestRunner.class)
public class VideoAdsManagerTest {

    /**
     * Shared by the whole class; one test overwrites a file in it and deletes that file before it
     * ends.
     */
    private static Path data;
    private static AdServer server;
    private Activity activity;
    private AdParameters params;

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
        ServerFixture.resetSdk();
        server.clearRequests();
        // setup() takes the activity through create, start and resume; the activities it starts
        // are recorded by its shadow, which is what played() reads.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // As EmuActivity builds them.
        params = AdParametersBuilder.fromContext(activity).size(AdSize.FLUID_WIDTH).placementKey("vr_game").build();
    }

    /**
     * The manager is stopped before waiting, so no new SDK work is started while the remaining
     * threads finish.
     */
    @After
    public void tearDown() throws InterruptedException {
        VideoAdsManager.getInstance().stop();
        SdkThreads.finish();
    }

    /**
     * The VAST requests to one network, in the order the server logged them.
     */
    private static List<AdServer.Request> vast(String network) {
        List<AdServer.Request> list = new ArrayList<>();
        for (AdServer.Request r : server.requests()) {
            if (r.path().startsWith("/adnetworks/index.jsp") && network.equals(r.param("network"))) list.add(r);
        }
        return list;
    }

    /**
     * The one-element array lets the lambda keep the intent it found. Its first check keeps a
     * further call from taking the next queued intent once one has been found. The result is the
     * first activity the SDK started.
     */
    private Intent played() throws InterruptedException {
        Intent[] intent = new Intent[1];
        idleUntil(() -> intent[0] != null || (intent[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return intent[0];
    }

    /**
     * Runs the due main-looper tasks every 10 ms for a fixed time. The asserts after it can then
     * show that nothing happened in that time, which a wait for a condition cannot show.
     */
    private static void pause(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void showLoadsVastOptionsAndPlaysTheMediaFileWithAnImpression() throws Exception {
        VideoAdsManager.getInstance().start(params, activity);
        VideoAdsManager.getInstance().show();

        Intent intent = played();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://s.filemirror.example/house.mp4", intent.getDataString());
        // The first house VAST request has to carry request_type=vast.
        assertEquals("vast", vast("house").get(0).param("request_type"));
        boolean options = false;
        // The loop is true if any ad.json request asked for vast.
        for (AdServer.Request r : server.requests()) options |= r.path().startsWith("/ad/1.0/ad.json") && "vast".equals(r.param("request_type"));
        assertTrue(options);
        // The impression is sent in the background, so the test waits for a request with event i
        // for network house, reg1 house-video and request_type vast.
        idleUntil(() -> {
            for (AdServer.Request r : server.requests()) {
                if ("i".equals(r.param("event")) && "house".equals(r.param("network")) && "house-video".equals(r.param("reg1"))
                        && "vast".equals(r.param("request_type"))) return true;
            }
            return false;
        });
    }

    @Test
    public void anAnswerThatIsNotVastIsReportedSoTheNextShowPicksAnother() throws Exception {
        VideoAdsManager manager = VideoAdsManager.getInstance();
        manager.start(params, activity);
        manager.show();
        // The first show plays as usual, and its intent is used up here so that later checks see
        // only new intents.
        played();

        Path house = data.resolve("adnetworks/index.jsp.house.vast");
        // HTML in place of the house answer; the finally deletes the file whether or not the
        // asserts pass.
        Files.write(house, "<html><body>no ad</body></html>".getBytes("UTF-8"));
        try {
            manager.show();
            // The second house request is the one answered with HTML.
            idleUntil(() -> vast("house").size() == 2);
            pause(300);
            // After 300 ms with no intent, the answer that is not VAST has started no player.
            assertNull(shadowOf(activity).getNextStartedActivity());

            // The third show must play the media file, and must have asked network promo exactly
            // once.
            manager.show();
            assertEquals("http://s.filemirror.example/house.mp4", played().getDataString());
            assertEquals(1, vast("promo").size());
        } finally {
            Files.delete(house);
        }
    }

    @Test
    public void showBeforeStartThrowsAndStopCancels() throws Exception {
        VideoAdsManager manager = VideoAdsManager.getInstance();
        try {
            // Calling show before start must throw IllegalStateException.
            manager.show();
            fail();
        } catch (IllegalStateException expected) {
        }
        manager.start(params, activity);
        manager.show();
        // Stopping right after show must cancel it: no house VAST request and no intent within the
        // 1000 ms that follow.
        manager.stop();
        pause(1000);
        assertTrue(vast("house").isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** The player's listener, through which the VAST library reports a tap on the video. */
    private static VASTPlayer.VASTPlayerListener player(VideoAdsManager manager) throws Exception {
        // Both fields are private, so they are read by reflection: first the adapter's player,
        // then that player's listener.
        Field player = VastVideoAdapter.class.getDeclaredField("player");
        Field listener = VASTPlayer.class.getDeclaredField("listener");
        player.setAccessible(true);
        listener.setAccessible(true);
        return (VASTPlayer.VASTPlayerListener) listener.get(player.get(manager.adapter));
    }

    /**
     * Counts click events with request_type vast across the whole log.
     */
    private static long clicks() {
        return server.requests().stream().filter(r -> "cl".equals(r.param("event")) && "vast".equals(r.param("request_type"))).count();
    }

    @Test
    public void aTapOnThePlayingVideoTracksAClickAndStopDetachesThePlayer() throws Exception {
        VideoAdsManager manager = VideoAdsManager.getInstance();
        manager.start(params, activity);
        manager.show();
        played();
        // Taken while the ad plays, so the same listener can still be called after stop.
        VASTPlayer.VASTPlayerListener player = player(manager);
        player.vastClick();
        idleUntil(() -> clicks() == 1);

        manager.stop();
        // A second tap on the same listener after stop; the count stays at 1, which shows stop
        // detached the player from click tracking.
        player.vastClick();
        pause(300);
        assertEquals(1, clicks());
    }
}
