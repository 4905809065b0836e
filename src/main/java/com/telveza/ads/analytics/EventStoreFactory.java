package com.telveza.ads.analytics;

import android.content.Context;

import com.telveza.ads.util.FileUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Creates the event store, kept as one serialized list in the app's files through FileUtils.
 */
public final class EventStoreFactory {

    /**
     * Held by every store and by EventFlushTask while it sends, so no event is added between a
     * flush's load and save.
     */
    static final Object LOCK = new Object();

    private static final String FILE_NAME = "analytics_events";

    public static EventStore createEventStore(Context context) {
        // Each call makes a new store, but all stores share the static LOCK and the same file.
        return new FileEventStore(context.getApplicationContext());
    }

    private static final class FileEventStore implements EventStore {
        private final Context context;

        FileEventStore(Context context) {
            this.context = context;
        }

        /**
         * A missing or unreadable file gives an empty list.
         */
        @Override
        @SuppressWarnings("unchecked")
        public List<AnalyticsEvent> loadEvents() {
            synchronized (LOCK) {
                final Object stored = FileUtils.readObject(FILE_NAME, context);
                // Anything that is not a List, including null, also gives an empty list.
                if (stored instanceof List) {
                    // Returns a copy so callers can change the list without touching the stored
                    // object.
                    return new ArrayList<AnalyticsEvent>((List<AnalyticsEvent>) stored);
                }
                return new ArrayList<AnalyticsEvent>();
            }
        }

        /**
         * An empty list deletes the file.
         */
        @Override
        public void saveEvents(List<AnalyticsEvent> events) {
            synchronized (LOCK) {
                FileUtils.writeObject(events.isEmpty() ? null : new ArrayList<AnalyticsEvent>(events), FILE_NAME, context);
            }
        }

        @Override
        public void addEvent(Map<String, String> eventParams) {
            synchronized (LOCK) {
                // The lock is reentrant, so the nested load and save can take it again while it is
                // held here.
                final List<AnalyticsEvent> events = loadEvents();
                events.add(new AnalyticsEvent(eventParams));
                saveEvents(events);
            }
        }
    }
}
