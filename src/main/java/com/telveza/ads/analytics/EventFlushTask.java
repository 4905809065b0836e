package com.telveza.ads.analytics;

import android.content.Context;
import android.net.Uri;

import com.telveza.ads.util.DebugLog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Sends every stored event to the stats host, one GET each with the event's params as the query,
 * and stores again the ones that could not be sent so the next flush retries them.
 */
final class EventFlushTask implements Runnable {
    private static final String STATS_URL = "http://stats.adnetwork.example/";

    private final Context context;

    EventFlushTask(Context context) {
        // Keeps the application context so the task does not hold on to an activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public final void run() {
        final EventStore store = EventStoreFactory.createEventStore(context);
        // Read once, outside the lock, and used for every event in this flush.
        final String referrer = InstallReferrerReceiver.getReferrer(context);
        // The lock is held across all sends so addEvent cannot write between the load and the
        // save, where its event would be overwritten.
        synchronized (EventStoreFactory.LOCK) {
            final List<AnalyticsEvent> events = store.loadEvents();
            if (events.isEmpty()) {
                return;
            }
            final List<AnalyticsEvent> failed = new ArrayList<AnalyticsEvent>();
            for (final AnalyticsEvent event : events) {
                if (!send(event.getParams(), referrer)) {
                    failed.add(event);
                }
            }
            // Overwrites the file with only the failed events; when all were sent the file is
            // deleted.
            store.saveEvents(failed);
        }
    }

    /**
     * Null values are left out; the install referrer is added when the event has none.
     */
    private boolean send(Map<String, String> params, String referrer) {
        final Uri.Builder builder = Uri.parse(STATS_URL).buildUpon();
        for (final Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        if (referrer != null && params.get("referrer") == null) {
            builder.appendQueryParameter("referrer", referrer);
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(builder.build().toString()).openConnection();
            // The 15 s timeouts bound how long each send can hold the lock.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            final int code = connection.getResponseCode();
            // Only 2xx counts as sent; any other code keeps the event for the next flush.
            return code / 100 == 2;
        } catch (IOException e) {
            DebugLog.info("Analytics", "event not sent: " + e.getMessage());
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
