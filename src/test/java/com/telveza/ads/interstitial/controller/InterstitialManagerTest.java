/*
 * Drives InterstitialManager end to end against a local AdServer that serves a copied data
 * directory and records every request. The server starts once per class, so each test resets the
 * SDK singletons, restores the interstitial options file, clears the recorded requests and builds
 * a new activity. Tests then check the options request to /ad/1.0/ad.json, markup requests to
 * /adnetworks/index.jsp filtered by network, and event requests filtered by event code. They also
 * inspect Robolectric's latest dialog to see whether the ad is on screen.
 */
package com.telveza.ads.interstitial.controller;

import static com.telveza.ads.net.ServerFixture.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;

import com.telveza.ads.core.app.InAppBrowserActivity;
import com.telveza.ads.core.model.AdParameters;
import com.telveza.ads.core.model.AdParametersBuilder;
import com.telveza.ads.core.model.AdSize;
import com.telveza.ads.core.widget.RichMediaWebView;
import com.telveza.ads.net.ServerFixture;
import com.telveza.adserver.AdServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Interstitials against the ad server stand-in — show, preload, failures, admob, release. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialManagerTest {

    private static Path data;
    private static AdServer server;
    private Activity activity;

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
    public void setUp() throws Exception {
        ServerFixture.resetSdk();
        // The admob and invalid-options tests overwrite this file in the shared data directory, so
        // it is copied back from the defaults before each test. Without the copy, results would
        // depend on test order.
        Files.copy(AdServer.DEFAULT_DATA.resolve("ad/1.0/ad.json.interstitial"), data.resolve("ad/1.0/ad.json.interstitial"),
                StandardCopyOption.REPLACE_EXISTING);
        server.clearRequests();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private InterstitialManager manager() {
        AdParameters params = AdParametersBuilder.fromContext(activity).placementKey("interstitial").size(AdSize.FLUID_WIDTH).build();
        InterstitialManager manager = new InterstitialManager(activity, params);
        // The anonymous listener overrides nothing, so the tests observe outcomes only through
        // recorded requests and dialogs.
        manager.setListener(new InterstitialListener() { });
        return manager;
    }

    private static List<AdServer.Request> requests(String path, String key, String value) {
        List<AdServer.Request> list = new ArrayList<>();
        for (AdServer.Request r : server.requests()) {
            // value.equals(...) is called on the expected value, so a request that lacks the
            // parameter (null) simply does not match.
            if (r.path().startsWith(path) && value.equals(r.param(key))) list.add(r);
        }
        return list;
    }

    private static List<AdServer.Request> markup(String network) {
        return requests("/adnetworks/index.jsp", "network", network);
    }

    /**
     * Waits until an event request with the given code and network arrives, then searches again to
     * return it. idleUntil fails the test on timeout, so the second pass finds the match the wait
     * saw.
     */
    private static AdServer.Request event(String event, String network) throws InterruptedException {
        idleUntil(() -> {
            for (AdServer.Request r : requests("/", "event", event)) if (network.equals(r.param("network"))) return true;
            return false;
        });
        for (AdServer.Request r : requests("/", "event", event)) if (network.equals(r.param("network"))) return r;
        return null;
    }

    private static boolean shown() {
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
    }

    private static RichMediaWebView webView(Dialog dialog) {
        ViewGroup content = dialog.getWindow().getDecorView().findViewById(android.R.id.content);
        return (RichMediaWebView) content.getChildAt(0);
    }

    /**
     * Unlike idleUntil, this runs for the full time whatever happens. It gives background work a
     * fair chance before a test asserts that something did not happen.
     */
    private static void pause(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void showPicksAnAdShowsItsMarkupFullScreenAndTracksImpressionAndClick() throws Exception {
        manager().show();
        idleUntil(InterstitialManagerTest::shown);

        List<AdServer.Request> options = requests("/ad/1.0/ad.json", "request_type", "interstitial");
        assertEquals(1, options.size());
        // FLUID_WIDTH on a 320 dp portrait phone becomes the portrait full-screen size.
        assertEquals("320", options.get(0).param("ad_width"));
        assertEquals("480", options.get(0).param("ad_height"));
        assertEquals("interstitial", markup("house").get(0).param("request_type"));
        RichMediaWebView web = webView(ShadowDialog.getLatestDialog());
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("House interstitial"));

        AdServer.Request impression = event("i", "house");
        assertEquals("house-interstitial", impression.param("reg1"));

        // Simulates a tap in the ad's web view by handing a link to its client, the path a real
        // click takes.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://s.example/house");
        // Moves the main looper clock 600 ms so any work the click posts with a delay runs before
        // the started activity is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(InAppBrowserActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("house-interstitial", event("cl", "house").param("reg1"));
    }

    @Test
    public void failingAdIsReportedAndTheNextShowPicksAnother() throws Exception {
        Path house = data.resolve("adnetworks/index.jsp.house.interstitial");
        byte[] markup = Files.readAllBytes(house);
        // Deleting the house markup makes its markup request fail. The bytes are written back in
        // finally so later tests see the file again.
        Files.delete(house);
        try {
            InterstitialManager manager = manager();
            manager.show();
            idleUntil(() -> markup("house").size() == 1);
            // The failed load must leave no dialog; the pause lets any late result arrive first.
            pause(300);
            assertTrue(ShadowDialog.getLatestDialog() == null);

            manager.show();
            idleUntil(InterstitialManagerTest::shown);
            // The count for house is still 1, so the second show skipped the ad that failed and
            // asked only for promo.
            assertEquals(1, markup("house").size());
            assertEquals(1, markup("promo").size());
            assertTrue(shadowOf(webView(ShadowDialog.getLatestDialog())).getLastLoadDataWithBaseURL().data.contains("promo"));
        } finally {
            Files.write(house, markup);
        }
    }

    @Test
    public void loadPreloadsSoShowDisplaysAtOnceWithoutAnotherRequest() throws Exception {
        InterstitialManager manager = manager();
        manager.load();
        idleUntil(() -> markup("house").size() == 1);
        pause(300);
        assertNull(ShadowDialog.getLatestDialog());

        manager.show();
        // No wait is needed here: the preloaded ad is displayed synchronously by show. The request
        // counts of 1 prove nothing was fetched again.
        assertTrue(shown());
        event("i", "house");
        assertEquals(1, requests("/ad/1.0/ad.json", "request_type", "interstitial").size());
        assertEquals(1, markup("house").size());
    }

    @Test
    public void admobAdsGoThroughTheGoogleInterstitial() throws Exception {
        // Replaces the options with a single admob ad. Its impression event carries the first reg
        // value, and no markup request is made for it.
        Files.write(data.resolve("ad/1.0/ad.json.interstitial"), ("{\"ad_pl_opt\":{\"showlogic\":[\"all\"]},\"ad_pl_ans\":[{\"name\":\"admob\","
                + "\"reg\":[\"ca-app-pub-1\"],\"opt\":[0.2,60],\"type\":\"admob\",\"adtype\":\"image\"}],\"global_opt\":{\"disable_threshold\":3,\"ai_enabled\":true,\"ac_enabled\":false}}").getBytes("UTF-8"));
        manager().show();
        assertEquals("ca-app-pub-1", event("i", "admob").param("reg1"));
        assertTrue(markup("admob").isEmpty());
    }

    @Test
    public void invalidOptionsShowNothing() throws Exception {
        // Only the ai_enabled flag changes, from true to false, and everything else in the options
        // stays valid.
        Files.write(data.resolve("ad/1.0/ad.json.interstitial"), new String(Files.readAllBytes(data.resolve("ad/1.0/ad.json.interstitial")), "UTF-8")
                .replace("\"ai_enabled\":true", "\"ai_enabled\":false").getBytes("UTF-8"));
        InterstitialManager manager = manager();
        manager.show();
        // The options request has gone out and loadTask is null once loading has ended, so the
        // later checks run after the decision.
        idleUntil(() -> !requests("/ad/1.0/ad.json", "request_type", "interstitial").isEmpty() && manager.loadTask == null);
        pause(200);
        assertTrue(markup("house").isEmpty());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void releaseCancelsTheLoadingAd() throws Exception {
        InterstitialManager manager = manager();
        manager.show();
        idleUntil(() -> markup("house").size() == 1);
        // Release comes after the markup request but before display. The outcome is no dialog, a
        // cleared adResponse and no impression event.
        manager.release();
        pause(300);
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(manager.adResponse);
        assertTrue(requests("/", "event", "i").isEmpty());
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    public void tabletGetsTheTabletPortraitSize() {
        assertEquals(AdSize.TABLET_PORTRAIT, manager().parameters.getSize());
    }
}
