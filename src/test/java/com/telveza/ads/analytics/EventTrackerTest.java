/*
 * Tests EventTracker against a local AdServer that ServerFixture starts once per class from a copy
 * of the default data. Before each test, the tracker singleton is cleared and the request log is
 * emptied. Each test tracks events, waits with idleUntil for the matching requests to reach the
 * stats host, and reads their parameters through events(). One test stops the server to show that
 * an unsent event stays in the EventStore and goes out with a later send. Another test reads the
 * pending-events stack by reflection, and a third broadcasts an install referrer and finds it on a
 * later event.
 */
package com.telveza.ads.analytics;

import static com.telveza.ads.net.ServerFixture.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Pair;

import com.calvotor.ultimate.mortal.kombat.el.activities.EmuActivity;
import com.telveza.ads.net.ServerFixture;
import com.telveza.adserver.AdServer;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Tracked events reach the stats host with their codes; failed sends are kept; the referrer goes along. */
@RunWith(RobolectricTestRunner.class)
public class EventTrackerTest {

    /**
     * Kept for the whole class so the server can be started again on the same content after
     * failedSendIsKeptAndGoesWithNextFlush stops it.
     */
    private static Path data;
    /**
     * Reassigned when that test restarts the server, so stopServer stops whichever instance is
     * current.
     */
    private static AdServer server;
    private Context app;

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
        // With the static instance cleared, getInstance builds a new tracker in each test, so
        // fields set by reflection in one test, such as flurryKey, are not seen by the next.
        ReflectionHelpers.setStaticField(EventTracker.class, "instance", null);
        app = RuntimeEnvironment.getApplication();
        server.clearRequests();
    }

    /** The events the stats host received, by their 'event' code. */
    private static List<AdServer.Request> events(String code) {
        // Both the host and the code must match. Because the comparison is written as
        // code.equals(param), a request with no 'event' parameter gives false instead of throwing.
        return server.requests().stream()
                .filter(r -> r.host().equals("stats.adnetwork.example") && code.equals(r.param("event")))
                .collect(Collectors.toList());
    }

    /**
     * The "mark" value lets a test pick out its own event from the events the app tracks by
     * itself.
     */
    private static Map<String, String> mark(String value) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("mark", value);
        return map;
    }

    @Test
    public void eventsReachStatsHostWithCodesAndDeviceParams() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The app's first start tracks a conversion and "open_0".
        Robolectric.buildActivity(EmuActivity.class).setup();
        EventTracker tracker = EventTracker.getInstance(app);
        tracker.trackEvent(EventType.IMPRESSION, mark("shown"));
        tracker.trackEvent(EventType.CLICK, mark("clicked"));
        tracker.trackCustomEvent("open_7", mark("custom"));
        // The impression condition needs mark "shown", because impressions from the app's own ads
        // can arrive first and would otherwise end the wait too early.
        idleUntil(() -> !events("cv").isEmpty() && !events("open_0").isEmpty()
                && events("i").stream().anyMatch(r -> "shown".equals(r.param("mark")))
                && !events("cl").isEmpty() && !events("open_7").isEmpty());

        AdServer.Request conversion = events("cv").get(0);
        // The expected value is the aff_id string resource, looked up by name through
        // getIdentifier.
        assertEquals(app.getString(app.getResources().getIdentifier("aff_id", "string", app.getPackageName())),
                conversion.param("aff"));
        // The app's own banner and video ads track impressions too; this one carries the mark.
        List<AdServer.Request> impressions = events("i").stream().filter(r -> "shown".equals(r.param("mark")))
                .collect(Collectors.toList());
        assertEquals(1, impressions.size());
        AdServer.Request impression = impressions.get(0);
        assertEquals("android", impression.param("platform"));
        assertEquals(app.getPackageName(), impression.param("package"));
        assertNotNull(impression.param("device_id"));
        assertEquals("clicked", events("cl").get(0).param("mark"));
        AdServer.Request custom = events("open_7").get(0);
        assertEquals("custom", custom.param("mark"));
        assertEquals("android", custom.param("platform"));
        // Every code must have arrived exactly once, so a second send of any of these events fails
        // here.
        for (String code : new String[] {"cv", "open_0", "cl", "open_7"}) {
            assertEquals(code, 1, events(code).size());
        }
        // Sent events leave the store, so the store is expected to become empty once all sends
        // finish.
        idleUntil(() -> EventStoreFactory.createEventStore(app).loadEvents().isEmpty());
    }

    @Test
    public void failedSendIsKeptAndGoesWithNextFlush() throws Exception {
        EventTracker tracker = EventTracker.getInstance(app);
        // A separate store from the factory is expected to see the same saved events that the
        // tracker writes.
        EventStore store = EventStoreFactory.createEventStore(app);
        // With the server stopped, the send fails. The finally block starts a new server on the
        // same data, so later code has a server even if an assertion fails.
        server.stop();
        try {
            tracker.trackEvent(EventType.IMPRESSION, mark("retry"));
            // Waits until the tracked event has been written to the store; the send has failed by
            // then or will fail.
            idleUntil(() -> !store.loadEvents().isEmpty());
            // A flush while the stats host cannot be reached keeps the event.
            new EventFlushTask(app).run();
            List<AnalyticsEvent> kept = store.loadEvents();
            assertEquals(1, kept.size());
            assertEquals("retry", kept.get(0).getParams().get("mark"));
            assertEquals("i", kept.get(0).getParams().get("event"));
        } finally {
            // The new server has an empty request log, so only requests sent after the restart are
            // counted below.
            server = ServerFixture.start(data);
        }
        // Tracking a new event starts a send that also carries the kept impression.
        tracker.trackEvent(EventType.CONVERSION, mark("next"));
        idleUntil(() -> !events("cv").isEmpty() && !events("i").isEmpty());
        // The impression that arrives is the kept one, with its original mark and with device_id
        // added.
        assertEquals("retry", events("i").get(0).param("mark"));
        assertNotNull(events("i").get(0).param("device_id"));
        assertEquals("next", events("cv").get(0).param("mark"));
        idleUntil(() -> store.loadEvents().isEmpty());
        // After the store has emptied, there is still only one impression, so the kept event was
        // sent once and not again.
        assertEquals(1, events("i").size());
    }

    @Test
    public void flurryDeviceParamsArePairsJoinedByAmpersand() throws Exception {
        EventTracker tracker = EventTracker.getInstance(app);
        // Sets the private flurryKey by reflection, so the tracker takes its keyed path without
        // any key configured in the app.
        ReflectionHelpers.setField(tracker, "flurryKey", "key");
        tracker.trackCustomEvent("open_2", mark("flurry"));
        // No activity has started, so the event waits for the Flurry session.
        Stack<Pair<String, Map<String, String>>> pending = ReflectionHelpers.getField(tracker, "pendingEvents");
        // The event just tracked is on top of the stack. device_params is one string of key=value
        // pairs joined by '&', so splitting on '&' and using containsAll makes the check ignore
        // pair order and any extra pairs.
        List<String> pairs = Arrays.asList(pending.peek().second.get("device_params").split("&"));
        assertTrue(pairs.toString(), pairs.containsAll(Arrays.asList("platform=android", "package=" + app.getPackageName())));
    }

    @Test
    public void installReferrerIsAddedToEvents() throws Exception {
        // The broadcast is aimed at this app's package, and its referrer extra holds a query
        // string that itself contains '&'.
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=test&utm_medium=cpc");
        app.sendBroadcast(intent);
        // Waits until the receiver has stored the referrer; an event tracked before that point
        // would not see it.
        idleUntil(() -> InstallReferrerReceiver.getReferrer(app) != null);
        EventTracker.getInstance(app).trackCustomEvent("open_1", mark("ref"));
        idleUntil(() -> !events("open_1").isEmpty());
        // The whole string, '&' included, comes back as one parameter value. So it was encoded as
        // a value instead of being split into separate utm_source and utm_medium parameters.
        assertEquals("utm_source=test&utm_medium=cpc", events("open_1").get(0).param("referrer"));
    }
}
