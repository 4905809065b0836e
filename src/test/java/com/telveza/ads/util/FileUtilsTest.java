/*
 * Checks that the SDK's shared files are downloaded once over https into the app's cache and then
 * read back from there. One ad server, started on a copy of the default data, serves both tests
 * and is stopped after the last one. The first test runs SDK init and waits until each common file
 * and the ads keystore are cached at full length. It then checks the request log, the text
 * loadText returns, that preload makes no new request, and that an unknown name throws. The second
 * test checks that a download cut short or cancelled caches nothing, and that loadKeystore reports
 * one loaded name.
 */
package com.telveza.ads.util;

import static com.telveza.ads.net.ServerFixture.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.telveza.ads.core.util.SdkInitializer;
import com.telveza.ads.net.ServerFixture;
import com.telveza.ads.resources.PlaceholderProvider;
import com.telveza.adserver.AdServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The common files reach the cache once, over https, and are read from it. */
@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    /**
     * Each name here must be requested exactly once from the stats host, and that host's total
     * count must equal this list's size, so this list and the files init fetches have to match.
     */
    private static final List<String> COMMON = Arrays.asList("keystore.bks", "ormma.js", "mraid.js",
            "btn_clozed_normal.png", "btn_clozed_presed.png", "sandpaper.png", "slider_btt.png",
            "slider_ltr.png", "slider_rtl.png", "slider_ttb.png", "bg_progress.png", "placeholder.png",
            "bg_progress_secondary.png");
    /**
     * The cachedWhole check compares each cached file with its source file here by length.
     */
    private static Path data;
    private static AdServer server;

    /**
     * Runs once per class, so both tests share the server and its request log; a test clears the
     * log before it counts requests.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        data = ServerFixture.copyDefaultData();
        server = ServerFixture.start(data);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * A cache file matches only when its length equals the source's, so a partly written file
     * fails; a file that was never cached has length 0 and fails unless its source is empty.
     */
    private boolean cachedWhole(String name, Context app) {
        File file = FileUtils.getCachedFile(name, app);
        return file.length() == data.resolve(name).toFile().length();
    }

    /**
     * Only this host is counted, so requests to other hosts, such as the keystore URL used below,
     * do not change the totals.
     */
    private long statsRequests() {
        return server.requests().stream().filter(r -> r.host().equals("stats.adnetwork.example")).count();
    }

    @Test
    public void initCachesCommonFilesOnceAndLoadTextReadsThem() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        // Clears the log so that the counts below cover only this init.
        server.clearRequests();
        SdkInitializer.init(app);
        // The downloads run off the test thread, so the check is repeated while waiting until
        // every file, including the separately named ads keystore, is cached in full.
        idleUntil(() -> COMMON.stream().allMatch(name -> cachedWhole(name, app)) && cachedWhole("ads_keystore.bks", app));
        for (String name : COMMON) {
            // Exactly one request per name, on port 443: a second fetch or a plain-http fetch
            // fails the test.
            assertEquals(name, 1, server.requests().stream()
                    .filter(r -> r.host().equals("stats.adnetwork.example") && r.path().equals("/" + name) && r.port() == 443).count());
        }
        assertEquals(COMMON.size(), statsRequests());
        // The suffix matches both keystore.bks and ads_keystore.bks, so both must come over port
        // 443.
        assertTrue(server.requests().stream().filter(r -> r.path().endsWith("keystore.bks")).allMatch(r -> r.port() == 443));
        assertEquals(new String(Files.readAllBytes(data.resolve("ormma.js")), "UTF-8"),
                PlaceholderProvider.getInstance().loadText("ormma.js", app));
        assertEquals(new String(Files.readAllBytes(data.resolve("mraid.js")), "UTF-8"),
                PlaceholderProvider.getInstance().loadText("mraid.js", app));

        // Cached files are not fetched again.
        server.clearRequests();
        // Preload gets a fixed 300 ms to send any request; zero requests then shows that files
        // already cached are skipped.
        FileUtils.preload(app);
        Thread.sleep(300);
        assertEquals(0, statsRequests());

        // A name neither bundled nor cached is reported as missing.
        try {
            // This name is not in the server data, so loadText must throw FileNotFoundException; a
            // normal return reaches fail().
            PlaceholderProvider.getInstance().loadText("absent.js", app);
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void aDownloadCutShortOrCancelledLeavesNothingCachedAndKeystoreListenerHears() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        // Port 0 picks a free port and the backlog of 1 is enough for the one connection this
        // server accepts.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket client = socket.accept()) {
                    client.getInputStream().read(new byte[4096]);
                    // The header announces chunked encoding and one 7-byte chunk follows
                    // ("partial" is 7 bytes), but the closing zero-length chunk never comes, so
                    // the body ends early when the socket closes.
                    client.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n7\r\npartial\r\n".getBytes("UTF-8"));
                } catch (IOException ignored) {
                }
            }).start();
            String url = "http://" + socket.getInetAddress().getHostAddress() + ":" + socket.getLocalPort() + "/ormma.js";
            // This call runs directly on the test thread with no listener; a null result means the
            // download failed.
            assertNull(new FileDownloader(app, null, "ormma.js", url).doInBackground());
        }
        assertFalse(FileUtils.isCached("ormma.js", app));

        // Cancelled before it runs, so doInBackground must return null and cache nothing.
        FileDownloader cancelled = new FileDownloader(app, null, "mraid.js", "https://stats.adnetwork.example/mraid.js");
        cancelled.cancel();
        assertNull(cancelled.doInBackground());
        assertFalse(FileUtils.isCached("mraid.js", app));

        final List<String> loaded = new ArrayList<>();
        // onFailed adds nothing, so on a failure the list stays empty and the wait below is never
        // met.
        FileUtils.loadKeystore("https://ads02.adnetwork.example", app, new LoadListener() {
            @Override
            public void onLoaded(String name) {
                loaded.add(name);
            }

            @Override
            public void onFailed(String name) {
            }
        });
        idleUntil(() -> !loaded.isEmpty());
        // Exactly one callback, and its name is ads_keystore.bks.
        assertEquals(Arrays.asList("ads_keystore.bks"), loaded);
    }
}
