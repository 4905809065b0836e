/*
 * AsyncTask that, in the background, appends one event's parameter map to the tracker's event
 * store and then queues an EventFlushTask on the tracker's shared single-thread executor.
 */
package com.telveza.ads.analytics;

import android.os.AsyncTask;

import java.util.Map;

final class EnumEventTask extends AsyncTask<Object, Object, Object> {
    final Map event;

    final EventTracker tracker;

    EnumEventTask(EventTracker tracker, Map event) {
        super();
        this.tracker = tracker;
        this.event = event;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        tracker.eventStore.addEvent(event);
        EventTracker.executor.execute(new EventFlushTask(tracker.appContext));
        return null;
    }
}
