package com.telveza.ads.util;

import static com.telveza.ads.net.ServerFixture.idleUntil;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.telveza.ads.core.util.SdkInitializer;
import com.telveza.ads.net.ServerFixture;
import com.telveza.ads.resources.PlaceholderProvider;
import com.telveza.adserver.AdServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 4 job 2: the common files reach the cache once and are read from it. */
@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    private static final List<String> COMMON = Arrays.asList("keystore.bks", "ormma.js", "mraid.js",
            "btn_clozed_normal.png", "btn_clozed_presed.png", "sandpaper.png", "slider_btt.png",
            "slider_ltr.png", "slider_rtl.png", "slider_ttb.png", "bg_progress.png", "placeholder.png",
            "bg_progress_secondary.png");
    private static Path data;
    private static AdServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        data = ServerFixture.copyDefaultData();
        server = ServerFixture.start(data);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private boolean cachedWhole(String name, Context app) {
        File file = FileUtils.getCachedFile(name, app);
        return file.length() == data.resolve(name).toFile().length();
    }

    private long statsRequests() {
        return server.requests().stream().filter(r -> r.host().equals("stats.adnetwork.example")).count();
    }

    @Test
    public void initCachesCommonFilesOnceAndLoadTextReadsThem() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        server.clearRequests();
        SdkInitializer.init(app);
        idleUntil(() -> COMMON.stream().allMatch(name -> cachedWhole(name, app)) && cachedWhole("ads_keystore.bks", app));
        for (String name : COMMON) {
            assertEquals(name, 1, server.requests().stream()
                    .filter(r -> r.host().equals("stats.adnetwork.example") && r.path().equals("/" + name)).count());
        }
        assertEquals(COMMON.size(), statsRequests());
        assertEquals(new String(Files.readAllBytes(data.resolve("ormma.js")), "UTF-8"),
                PlaceholderProvider.getInstance().loadText("ormma.js", app));
        assertEquals(new String(Files.readAllBytes(data.resolve("mraid.js")), "UTF-8"),
                PlaceholderProvider.getInstance().loadText("mraid.js", app));

        // Cached files are not fetched again.
        server.clearRequests();
        FileUtils.preload(app);
        Thread.sleep(300);
        assertEquals(0, statsRequests());
    }
}
