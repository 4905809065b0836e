/*
 * Covers how AdServerChooser picks the host for ad requests. It fetches servers.json from the
 * config host, probes check.txt on each listed server, and stores the winner under cached_host in
 * its SharedPreferences. getHost returns a default host until a choice is cached, and a use_dev4
 * flag in the global settings overrides both. The local server records the host name of each
 * request, so one server answers all of them. Tests that move data files put them back in finally.
 */
package com.telveza.ads.net;

import static com.telveza.ads.net.ServerFixture.idleUntil;
import static com.telveza.ads.net.ServerFixture.inBackground;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.telveza.ads.core.model.AdParameters;
import com.telveza.ads.core.model.AdParametersBuilder;
import com.telveza.ads.core.model.AdSize;
import com.telveza.ads.core.provider.AdProvider;
import com.telveza.ads.core.util.SdkInitializer;
import com.telveza.adserver.AdServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The choice of the ad server. */
@RunWith(RobolectricTestRunner.class)
public class AdServerChooserTest {

    private static Path data;
    private static AdServer server;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * This is the same preferences file the chooser writes, so reading it reveals its choice.
     * Robolectric gives each test a fresh application, so it starts empty.
     */
    private final SharedPreferences cache = app.getSharedPreferences("com.telveza.ads.AdServerChooser", Context.MODE_PRIVATE);

    @BeforeClass
    public static void startServer() throws Exception {
        data = ServerFixture.copyDefaultData();
        server = ServerFixture.start(data);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private long count(String host, String path) {
        return server.requests().stream().filter(r -> r.host().equals(host) && r.path().startsWith(path)).count();
    }

    @Test
    public void cachesFastestListedServerAndAdRequestsGoToIt() throws Exception {
        server.clearRequests();
        SdkInitializer.init(app);
        idleUntil(() -> cache.contains("cached_host"));
        String host = cache.getString("cached_host", null);
        // Both ads02 and ads03 answer the probe and the fastest wins, so either may be cached from
        // run to run.
        assertTrue(host, host.equals("ads02.adnetwork.example") || host.equals("ads03.adnetwork.example"));
        assertEquals(1, count("cfg.adnetwork.example", "/servers.json"));
        assertEquals(1, count("ads02.adnetwork.example", "/check.txt"));
        assertEquals(1, count("ads03.adnetwork.example", "/check.txt"));

        server.clearRequests();
        final AdParameters params = new AdParametersBuilder().publisherId("pub").appKey("key").affId("aff")
                .placementKey("place").size(AdSize.BANNER).build();
        // loadAds does network work, so it runs off the main thread while the main looper keeps
        // turning. findFirst().get() throws if no ad request was recorded.
        inBackground(() -> AdProvider.getInstance(app).loadAds(params));
        AdServer.Request request = server.requests().stream()
                .filter(r -> r.path().startsWith("/ad/1.0/ad.json")).findFirst().get();
        assertEquals(host, request.host());
        // The ad request uses HTTPS on port 443 to the cached host and succeeds.
        assertEquals(443, request.port());
        assertEquals(200, request.status());
    }

    @Test
    public void unreachableServerIsSkippedAndDev4Wins() throws Exception {
        // Only ads03 answers check.txt; ads02, listed first, gets a 404.
        Path own = Files.createDirectories(data.resolve("ads03.adnetwork.example")).resolve("check.txt");
        // A file in a host-named directory is served only to that host, so ads02 now gets the 404
        // that the comment above describes.
        Files.move(data.resolve("check.txt"), own);
        try {
            AdServerChooser chooser = new AdServerChooser(app);
            // Before the probes finish, getHost falls back to ads01.
            assertEquals("ads01.adnetwork.example", chooser.getHost());
            idleUntil(() -> cache.contains("cached_host"));
            assertEquals("ads03.adnetwork.example", chooser.getHost());

            app.getSharedPreferences("com.telveza.ads.mediation.Ads.GlobalSettings", 0).edit()
                    .putBoolean("use_dev4", true).commit();
            assertEquals("dev4.adnetwork.example", chooser.getHost());
        } finally {
            Files.move(own, data.resolve("check.txt"));
        }
    }

    @Test
    public void missingServerListKeepsDefaultAndRetries() throws Exception {
        Path list = data.resolve("servers.json");
        Path aside = data.resolve("servers.json.aside");
        Files.move(list, aside);
        try {
            server.clearRequests();
            AdServerChooser chooser = new AdServerChooser(app);
            assertEquals("ads01.adnetwork.example", chooser.getHost());
            // checking turns false when the first attempt ends. With no list there is nothing to
            // cache, so the default host stays.
            idleUntil(() -> !chooser.checking);
            assertFalse(cache.contains("cached_host"));
            assertEquals("ads01.adnetwork.example", chooser.getHost());
            // A second fetch of servers.json arrives with no further calls, which shows the
            // chooser retries on its own.
            idleUntil(() -> count("cfg.adnetwork.example", "/servers.json") == 2 && !chooser.checking);
        } finally {
            Files.move(aside, list);
        }
    }
}
