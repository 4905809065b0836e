/*
 * Tests BannerView and its ModernBannerView child as they load banners from a local AdServer.
 * Class setup writes link markup for two networks into the server data. Before each banner is
 * built, options() rewrites the ad options JSON: show logic, refresh and failure delays in
 * seconds, battery threshold, enabled flag and the network list. Each test waits with idleUntil
 * for a visible child, then checks views, delay fields and recorded requests through
 * markupRequests() and events(). advance() moves the main looper clock so scheduled refreshes and
 * retries run. setUp resets the SDK, clears the request log and builds a fresh host activity, so
 * counts start from zero in every test.
 */
package com.telveza.ads.banners.widget;

import static com.telveza.ads.net.ServerFixture.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.calvotor.ultimate.mortal.kombat.el.activities.EmuActivity;
import com.google.android.gms.ads.AdView;
import com.telveza.ads.core.app.InAppBrowserActivity;
import com.telveza.ads.core.model.Ad;
import com.telveza.ads.core.model.AdParametersBuilder;
import com.telveza.ads.core.model.AdSize;
import com.telveza.ads.core.widget.RichMediaWebView;
import com.telveza.ads.net.ServerFixture;
import com.telveza.adserver.AdServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nexage.sourcekit.mraid.MRAIDView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** Banners against the ad server stand-in — loading, adapters, failures, delays, battery, clicks, debug banner. */
@RunWith(RobolectricTestRunner.class)
public class BannerViewTest {

    private static Path data;
    private static AdServer server;
    /**
     * A plain activity built anew for each test; banner() makes each banner its content view.
     */
    private Activity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        data = ServerFixture.copyDefaultData();
        // Each file holds one link whose text is the network name.
        // eachNetworkLoadsThroughItsAdapter looks for that text, written as ">name<", in the
        // loaded page.
        for (String network : new String[] {"mobfox", "adiquity"}) {
            Files.write(data.resolve("adnetworks/index.jsp." + network + ".mma"), ("<a href=\"http://s.example/x\">" + network + "</a>").getBytes("UTF-8"));
        }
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
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Delays are given in seconds and appear on the view in milliseconds. For example, failed = 5
     * gives retryDelay 5000. Each network gets the reg key "<name>-key" and the opt pair [0.1,30].
     * The file is rewritten in place, so a banner reads whatever was written last before it loads.
     */
    private static void options(String logic, int refresh, int failed, int threshold, boolean enabled, String... networks) throws Exception {
        StringBuilder ads = new StringBuilder();
        for (String n : networks) {
            // A comma goes before every entry except the first. With no networks, ad_pl_ans
            // becomes an empty array, which is the case
            // disabledOrEmptyOptionsRetryLaterWithoutCrash uses.
            ads.append(ads.length() == 0 ? "" : ",").append("{\"name\":\"").append(n).append("\",\"reg\":[\"").append(n).append("-key\"],\"opt\":[0.1,30]}");
        }
        String json = "{\"ad_pl_opt\":{\"type\":\"mma\",\"showlogic\":[\"" + logic + "\"],\"refreshrate\":" + refresh + ",\"refreshrate_failed\":" + failed
                + "},\"ad_pl_ans\":[" + ads + "],\"global_opt\":{\"disable_threshold\":" + threshold + ",\"ai_enabled\":" + enabled + ",\"ac_enabled\":false}}";
        Files.write(data.resolve("ad/1.0/ad.json.mma"), json.getBytes("UTF-8"));
    }

    private BannerView banner(String placement, boolean debug) {
        BannerView view = new BannerView(activity);
        activity.setContentView(view);
        // The debug flag decides which child type the banner creates. modern() therefore works
        // only on banners built with debug false.
        view.loadAd(AdParametersBuilder.fromContext(activity).placementKey(placement).size(AdSize.BANNER).debug(debug).build());
        return view;
    }

    private static ModernBannerView modern(BannerView view) {
        // Throws ClassCastException if the banner's first child is not a ModernBannerView, as
        // happens with debug on.
        return (ModernBannerView) view.getChildAt(0);
    }

    private static View visibleChild(ViewGroup group) {
        // Returns the first visible child, or null while nothing is shown. Tests use a non-null
        // result as the sign that a banner has loaded.
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i).getVisibility() == View.VISIBLE) return group.getChildAt(i);
        }
        return null;
    }

    private static List<AdServer.Request> markupRequests(String network) {
        List<AdServer.Request> list = new ArrayList<>();
        for (AdServer.Request r : server.requests()) {
            // The path, the network parameter and request_type "mma" must all match, so options
            // requests and tracking calls are not counted.
            if (r.path().startsWith("/adnetworks/index.jsp") && network.equals(r.param("network")) && "mma".equals(r.param("request_type"))) list.add(r);
        }
        return list;
    }

    private static List<AdServer.Request> events(String event) {
        List<AdServer.Request> list = new ArrayList<>();
        for (AdServer.Request r : server.requests()) {
            // Matches any host that starts with "stats.", not one exact host.
            if (r.host().startsWith("stats.") && event.equals(r.param("event"))) list.add(r);
        }
        return list;
    }

    private static void advance(int seconds) {
        // Runs the main-looper tasks that fall due within the given number of seconds. Work on
        // background threads is not waited for here, which is why tests follow this with idleUntil
        // or a sleep.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp")
    public void emuActivityShowsLoadedBannerAndTracksImpression() throws Exception {
        options("all", 30, 10, 3, true, "house", "promo");
        EmuActivity emu = Robolectric.buildActivity(EmuActivity.class).setup().get();
        ViewGroup layout = emu.findViewById(838572345);
        BannerView view = layout.findViewById(485147594);
        assertNotNull(view);
        // FLUID_WIDTH on a 480 dp wide screen
        assertEquals(AdSize.LARGE_BANNER, view.getParams().getSize());
        // The height is 60 dp converted to pixels with the screen density.
        assertEquals((int) (60 * emu.getResources().getDisplayMetrics().density), modern(view).getLayoutParams().height);
        // Waits both for a shown banner and for its mma impression, since the impression can
        // arrive after the view appears.
        idleUntil(() -> visibleChild(modern(view)) != null && events("i").stream().anyMatch(r -> "mma".equals(r.param("request_type"))));
        boolean options = false;
        // The |= keeps the result true once any request was an mma options request.
        for (AdServer.Request r : server.requests()) options |= r.path().startsWith("/ad/1.0/ad.json") && "mma".equals(r.param("request_type"));
        assertTrue(options);
        assertFalse(markupRequests("house").isEmpty());
        FrameLayout container = (FrameLayout) visibleChild(modern(view));
        assertTrue(container.getChildAt(0) instanceof MRAIDView);
        AdServer.Request impression = events("i").stream().filter(r -> "mma".equals(r.param("request_type"))).findFirst().get();
        assertEquals("house", impression.param("network"));
        // reg1 carries the first reg key that options() gave the network.
        assertEquals("house-key", impression.param("reg1"));
    }

    @Test
    public void eachNetworkLoadsThroughItsAdapter() throws Exception {
        options("waterflow", 30, 10, 3, true, "house");
        ModernBannerView house = modern(banner("pl_house", false));
        idleUntil(() -> visibleChild(house) != null);
        MRAIDView mraid = (MRAIDView) ((ViewGroup) visibleChild(house)).getChildAt(0);
        // The house markup comes from the default server data and is loaded into the MRAIDView
        // with loadDataWithBaseURL.
        assertTrue(shadowOf(mraid).getLastLoadDataWithBaseURL().data.contains("House banner"));

        for (String network : new String[] {"mobfox", "adiquity"}) {
            options("waterflow", 30, 10, 3, true, network);
            ModernBannerView html = modern(banner("pl_" + network, false));
            idleUntil(() -> visibleChild(html) != null);
            RichMediaWebView web = (RichMediaWebView) ((ViewGroup) visibleChild(html)).getChildAt(0);
            String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
            // These networks render in a RichMediaWebView. The page must hold both the network's
            // markup and the fireChangeEvent script around it.
            assertTrue(page.contains(">" + network + "<") && page.contains("fireChangeEvent"));
        }

        options("waterflow", 30, 10, 3, true, "admob");
        ModernBannerView admob = modern(banner("pl_admob", false));
        // The admob network yields an AdView directly; the AdView's ad unit is its reg key, and no
        // markup request is made.
        idleUntil(() -> admob.getChildCount() > 0);
        AdView adView = (AdView) admob.getChildAt(0);
        assertEquals("admob-key", ReflectionHelpers.getField(adView, "adUnitId"));
        assertTrue(markupRequests("admob").isEmpty());
    }

    @Test
    public void failingNetworkIsReportedAndAnotherTriedAfterRetryDelay() throws Exception {
        // The "broken" network comes first in the waterfall. failed = 5 sets the retry delay to
        // 5000 ms.
        options("waterflow", 30, 5, 3, true, "broken", "house");
        ModernBannerView view = modern(banner("pl_fail", false));
        idleUntil(() -> view.failed);
        assertEquals(5000, view.retryDelay);
        // After the failure, house has not been tried yet; the next network waits for the retry
        // delay.
        assertTrue(markupRequests("house").isEmpty());
        // Advancing exactly the 5-second retry delay lets the next load run. That load goes to
        // house, and broken is not asked a second time.
        advance(5);
        idleUntil(() -> visibleChild(view) != null);
        assertEquals(1, markupRequests("broken").size());
        assertEquals(1, markupRequests("house").size());
        assertFalse(view.failed);
    }

    @Test
    public void delaysAreClampedAndBannerRefreshes() throws Exception {
        // A refresh of 1000 s is clamped down to 300 s (300000 ms), and a failure delay of 0 s is
        // raised to 1 s (1000 ms).
        options("waterflow", 1000, 0, 3, true, "house");
        ModernBannerView view = modern(banner("pl_clamp", false));
        idleUntil(() -> visibleChild(view) != null);
        assertEquals(300000, view.refreshDelay);
        assertEquals(1000, view.retryDelay);
        // At 299 s the refresh is not yet due, so there is still one request. The next second
        // reaches 300 s and the refresh requests house again.
        advance(299);
        assertEquals(1, markupRequests("house").size());
        advance(1);
        idleUntil(() -> markupRequests("house").size() == 2);
    }

    @Test
    public void lowBatteryDefersLoading() throws Exception {
        options("waterflow", 10, 10, 50, true, "house");
        ModernBannerView view = modern(banner("pl_battery", false));
        idleUntil(() -> visibleChild(view) != null);
        // The window shows, as on a device (Robolectric leaves its visibility GONE).
        view.dispatchWindowVisibilityChanged(View.VISIBLE);
        // Level 10 out of scale 100 is 10 percent, which is below the threshold of 50 set above.
        battery(10);
        assertTrue(view.isBatteryLow());
        advance(10);
        // The sleep gives any background load time to start, and idle() then runs whatever it
        // posted. A count still at 1 shows the due refresh was held back.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, markupRequests("house").size());
        // 90 percent is above the threshold, so the next 10-second refresh loads again.
        battery(90);
        advance(10);
        idleUntil(() -> markupRequests("house").size() == 2);
    }

    private void battery(int level) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100);
        // The broadcast is sticky, so a receiver registered for ACTION_BATTERY_CHANGED after this
        // point also gets the last level.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(intent);
        // Runs the main looper so the registered receivers handle the broadcast before the test
        // checks isBatteryLow.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void clickOpensInAppBrowserOrMarketAndIsTracked() throws Exception {
        options("waterflow", 30, 10, 3, true, "house");
        ModernBannerView view = modern(banner("pl_click", false));
        idleUntil(() -> visibleChild(view) != null);
        MRAIDView mraid = (MRAIDView) ((ViewGroup) visibleChild(view)).getChildAt(0);
        // Calling the client directly acts like a tap on a link inside the ad.
        shadowOf(mraid).getWebViewClient().shouldOverrideUrlLoading(mraid, "http://s.example/house");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(InAppBrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("http://s.example/house", browser.getStringExtra("url"));
        // The ad travels to the in-app browser as a Serializable extra.
        assertEquals("house", ((Ad) browser.getSerializableExtra("ad")).getName());
        idleUntil(() -> events("cl").size() == 1);
        assertEquals("house", events("cl").get(0).param("network"));

        // A market: link opens an ACTION_VIEW intent for the link itself instead of the in-app
        // browser.
        shadowOf(mraid).getWebViewClient().shouldOverrideUrlLoading(mraid, "market://details?id=x");
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=x", market.getDataString());
    }

    @Test
    public void inAppBrowserTracksTargetUrlOnce() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InAppBrowserActivity.class)
                .putExtra("url", "http://s.example/house")
                .putExtra("ad", new Ad("house", Collections.singletonList("house-key"), 0.1, 0.1, 30));
        InAppBrowserActivity browser = Robolectric.buildActivity(InAppBrowserActivity.class, intent).setup().get();
        WebView web = (WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://s.example/house", shadowOf(web).getLastLoadedUrl());
        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, "http://s.example/house", null);
        client.onPageFinished(web, "http://s.example/house");
        // onPageFinished is called twice for the same URL; the check below expects only one
        // target_url event from this.
        client.onPageFinished(web, "http://s.example/house");
        // Returning true means the browser handled the market link itself: it starts a view intent
        // for it and finishes.
        assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=x"));
        assertEquals("market://details?id=x", shadowOf(browser).getNextStartedActivity().getDataString());
        assertTrue(browser.isFinishing());
        idleUntil(() -> !events("target_url").isEmpty());
        // The wait gives a possible second event time to arrive before the count is checked.
        Thread.sleep(500);
        assertEquals(1, events("target_url").size());
        assertEquals("http://s.example/house", events("target_url").get(0).param("redirected_to"));
    }

    @Test
    public void debugBannerShowsAllAdsOrOnePickedAndEmptyAdapterForUnknown() throws Exception {
        options("all", 30, 10, 3, true, "house", "unknown");
        BannerView all = banner("pl_debug_all", true);
        assertTrue(all.getChildAt(0) instanceof c);
        c debug = (c) all.getChildAt(0);
        idleUntil(() -> debug.getChildCount() == 2 && debug.getChildAt(1).getVisibility() == View.VISIBLE);
        // Checks for the exact class View, not a subclass. The test expects this for the unknown
        // network.
        assertEquals(View.class, debug.getChildAt(1).getClass());
        all.destroy();
        // Destroying the banner leaves its first child with no children.
        assertEquals(0, debug.getChildCount());

        // With "seq" logic and the same two networks, the debug banner is expected to hold a
        // single child.
        options("seq", 30, 10, 3, true, "house", "unknown");
        c one = (c) banner("pl_debug_seq", true).getChildAt(0);
        idleUntil(() -> one.getChildCount() == 1);
    }

    @Test
    public void disabledOrEmptyOptionsRetryLaterWithoutCrash() throws Exception {
        // In the first round, loading is disabled (ai_enabled false) while house is listed. In the
        // second round, loading is enabled but no networks are listed.
        for (boolean noAds : new boolean[] {false, true}) {
            if (noAds) {
                options("waterflow", 30, 10, 3, true);
            } else {
                options("waterflow", 30, 10, 3, false, "house");
            }
            ModernBannerView view = modern(banner("pl_off_" + noAds, false));
            // The view's task field becomes null once the attempt has ended, here without adding
            // any child.
            idleUntil(() -> view.task == null);
            assertEquals(0, view.getChildCount());
            options("waterflow", 30, 10, 3, true, "house");
            // Empties the AdsProviderImplModern.CACHE preferences, so the reload after 30 seconds
            // uses the options just written.
            RuntimeEnvironment.getApplication().getSharedPreferences("AdsProviderImplModern.CACHE", Context.MODE_PRIVATE).edit().clear().commit();
            // Thirty seconds covers both the 10-second failure delay and the 30-second refresh
            // delay set by the first options.
            advance(30);
            idleUntil(() -> visibleChild(view) != null);
            // Clears the log so requests from this round are not counted in the next one.
            server.clearRequests();
        }
    }
}
