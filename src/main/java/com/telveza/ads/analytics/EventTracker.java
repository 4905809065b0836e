/*
 * Process-wide singleton that records each event twice. The event is merged with AnalyticsParams
 * and a device ID and written to the EventStore on an AsyncTask, which then queues an
 * EventFlushTask on a shared single-thread executor. A reshaped copy goes to Flurry through
 * reflection, only when the Flurry class is on the classpath and FLURRY_KEY meta-data exists.
 * onActivityStart and onActivityStop must be called in pairs; they count open sessions, and Flurry
 * events tracked while the count is zero wait on a stack for the next onActivityStart.
 */
package com.telveza.ads.analytics;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.telveza.ads.resources.PlaceholderProvider;
import com.telveza.ads.util.DebugLog;
import com.telveza.ads.util.DeviceIdProvider;
import com.telveza.ads.util.FileUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public final class EventTracker {

    /**
     * Single worker thread shared by the constructor and both event task types, so queued
     * EventFlushTask runs execute one at a time in submission order.
     */
    static ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
    /**
     * Filled asynchronously by AdIdLoader; while it is still null, trackEvent asks
     * DeviceIdProvider for an ID instead.
     */
    protected static String deviceId;
    final Context appContext;
    final EventStore eventStore;
    /**
     * Flurry events waiting for an open session; as a stack, they are replayed newest first.
     */
    private final Stack<Pair<String, Map<String, String>>> pendingEvents;

    private static EventTracker instance = null;

    /**
     * Number of onActivityStart calls not yet matched by onActivityStop; zero means Flurry events
     * are queued instead of sent.
     */
    private int activeSessions;
    private String flurryKey;
    private Class<?> flurryAgentClass;

    private EventTracker(Context context) {
        // Only the application context is kept, so the singleton does not hold on to the Activity
        // passed to the first getInstance call.
        appContext = context.getApplicationContext();
        eventStore = EventStoreFactory.createEventStore(context);
        pendingEvents = new Stack<Pair<String, Map<String, String>>>();
        flurryKey = PlaceholderProvider.getInstance().getMetaData(context, "com.telveza.ads.FLURRY_KEY");
        DebugLog.info("Analytics", "flurry key = " + flurryKey);
        try {
            // Loaded by name, so Flurry is not needed at compile time; when absent this stays null
            // and Flurry calls are skipped.
            flurryAgentClass = Class.forName("com.flurry.android.FlurryAgent");
        } catch (ClassNotFoundException e) {
            DebugLog.info("Analytics", "FlurryAgent ClassNotFoundException");
        }
        executor.execute(new EventFlushTask(context));
    }

    /**
     * Synchronized so that only one tracker is created. Each call runs FileUtils.preload and,
     * while deviceId is empty, starts another AdIdLoader thread, so the advertising-ID lookup
     * never blocks the caller.
     */
    public static synchronized EventTracker getInstance(Context context) {
        FileUtils.preload(context);
        if (TextUtils.isEmpty(deviceId)) {
            new Thread(new AdIdLoader(context)).start();
        }

        if (instance == null) {
            instance = new EventTracker(context);
        }
        return instance;
    }

    /**
     * A missing "referrer" is filled from InstallReferrerReceiver when it has one. Without a
     * Flurry key nothing is sent or queued; otherwise the event is queued while no session is
     * open, or logged at once.
     */
    private void sendFlurryEvent(String enumEvent, Map<String, String> flurryParams) {
        if (flurryParams == null) {
            flurryParams = new HashMap<String, String>();
        }
        final String referrer = flurryParams.get("referrer");
        if (referrer == null) {
            final String installReferrer = InstallReferrerReceiver.getReferrer(appContext);
            if (installReferrer != null) {
                flurryParams.put("referrer", installReferrer);
            }
        }
        if (!TextUtils.isEmpty(flurryKey)) {
            DebugLog.info("analytics", "flurry key is not empty, OK...");
            final Map<String, String> mergedParams = new HashMap<String, String>(
                    AnalyticsParams.getParams(appContext));
            final StringBuilder item = new StringBuilder();
            // Encodes each non-null key and value of the shared parameters as key=value joined by
            // "&", e.g. os=19&platform=android; pairs with a null value are left out, and order
            // follows HashMap iteration.
            for (final Map.Entry<String, String> entry : mergedParams.entrySet()) {
                if ((entry.getKey() == null) || (entry.getValue() == null)) {
                    continue;
                }
                if (item.length() > 0) {
                    item.append("&");
                }
                try {
                    item.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                            .append("=")
                            .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    item.append(URLEncoder.encode(entry.getKey()))
                            .append("=")
                            .append(URLEncoder.encode(entry.getValue()));
                }
            }
            // eventParams starts as a copy of the caller's map, so "minor" packs only
            // caller-supplied values, and a missing one formats as the text null: just
            // ad_width=320 yields
            // ad_width=320&ad_height=null&market=null&created_date=null&ad_type=null&campaign=null&.
            final Map<String, String> eventParams = new HashMap<String, String>(flurryParams);
            eventParams.put("device_params", item.toString());
            // pack the minor values into one query-style parameter
            eventParams.put("minor", String.format(
                    "ad_width=%s&ad_height=%s&market=%s&created_date=%s&ad_type=%s&campaign=%s&",
                    eventParams.get("ad_width"), eventParams.get("ad_height"),
                    eventParams.get("market"), eventParams.get("created_date"),
                    eventParams.get("ad_type"), eventParams.get("campaign")));
            // The six packed keys are removed so each value is sent only inside "minor".
            eventParams.remove("ad_width");
            eventParams.remove("ad_height");
            eventParams.remove("market");
            eventParams.remove("created_date");
            eventParams.remove("ad_type");
            eventParams.remove("campaign");
            if (activeSessions == 0) {
                DebugLog.info("analytics", "pending push, OK...");
                pendingEvents.push(new Pair<String, Map<String, String>>(
                        enumEvent, eventParams));
            } else {
                if (flurryAgentClass != null) {
                    try {
                        // enumEvent.getClass() is String.class, so this resolves logEvent(String,
                        // Map).
                        final Method getLogEvent = flurryAgentClass.getMethod("logEvent", enumEvent.getClass(), Map.class);
                        getLogEvent.invoke(null, enumEvent, eventParams);
                    } catch (InvocationTargetException e) {
                        DebugLog.info("Analytics", "FlurryAgent.logEvent error: InvocationTargetException");
                    } catch (IllegalAccessException e) {
                        DebugLog.info("Analytics", "FlurryAgent.logEvent error: IllegalAccessException");
                    } catch (NoSuchMethodException e) {
                        DebugLog.info("Analytics", "FlurryAgent.logEvent error: NoSuchMethodException");
                    }
                } else {
                    DebugLog.info("Analytics", "Something is not ok with Flurry");
                }
            }

        } else {
            DebugLog.info("Analytics", "Something is not ok with Flurry");
        }

    }

    /**
     * The stored event is a copy of the caller's map plus an "event" code, the shared
     * AnalyticsParams and a device_id, handed to an EnumEventTask. Flurry then gets the caller's
     * map, not the merged one, under the enum name. A null map counts as empty.
     */
    public void trackEvent(EventType eventType, Map<String, String> eventParams) {
        if (eventParams == null) {
            eventParams = new HashMap<String, String>();
        }

        Map<String, String> params = new HashMap<String, String>(eventParams);
        switch (eventType) {
            case DOWNLOAD:
                params.put("event", "d");
                break;
            case INSTALL:
                params.put("event", "install");
                break;
            case CLICK:
                params.put("event", "cl");
                // Only CLICK also writes its code into the caller-side map, so its Flurry event
                // carries event=cl as well.
                eventParams.put("event", "cl");
                break;
            case IMPRESSION:
                params.put("event", "i");
                break;
            case CONVERSION:
                params.put("event", "cv");
                break;
            case ADPATH_CONV:
                params.put("event", "adpath_conv");
                break;
            case TARGET_URL:
                params.put("event", "target_url");
                break;
            case OPEN_APPWALL:
                params.put("event", "open_appwall");
                break;
            case OPEN_TIMER:
                params.put("event", "open_timer");
                break;
            default: break;
        }
        final String enumEvent = eventType.name();
        // Added after the event code, so shared parameters replace any caller value under the same
        // key, such as market or campaign; "event" is not a shared key and survives.
        params.putAll(AnalyticsParams.getParams(appContext));
        if (deviceId != null) {
            params.put("device_id", deviceId);
        } else {
            String id = DeviceIdProvider.getOrCreateDeviceId(appContext);
            params.put("device_id", id);
        }
        new EnumEventTask(this, params).execute();

        sendFlurryEvent(enumEvent, eventParams);
    }

    /**
     * Works like trackEvent with a free-form event name, but adds no device_id and uses a
     * NamedEventTask; eventParams must be non-null, since copying it into a HashMap would throw.
     */
    public synchronized void trackCustomEvent(String event,
                                              Map<String, String> eventParams) {

        final Map<String, String> params = new HashMap<String, String>(
                eventParams);
        params.put("event", event);
        params.putAll(AnalyticsParams.getParams(appContext));
        new NamedEventTask(this, params).execute();
        sendFlurryEvent(event, eventParams);

    }

    /**
     * Raises the session count, initializes Flurry with the key, starts its session and logs every
     * queued event. If any reflective call fails, the later steps are skipped and events not yet
     * popped stay queued; the count is raised regardless.
     */
    public synchronized void onActivityStart(Context context) {
        activeSessions++;
        try {
            // Class.forName initializes AsyncTask on the calling thread before any event task is
            // created.
            Class.forName("android.os.AsyncTask");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(flurryKey) && flurryAgentClass != null) {
            try {
                DebugLog.info("Analytics", "flurryAgent");
                final Method setUp = flurryAgentClass.getMethod("init", Context.class, flurryKey.getClass());
                setUp.invoke(null, context, flurryKey);
                final Method startSession = flurryAgentClass.getMethod(
                        "onStartSession", Context.class);
                startSession.invoke(null, context);
                final Method logEvent = flurryAgentClass.getMethod("logEvent",
                        String.class, Map.class);
                // send the events queued while no session was active
                while (!pendingEvents.isEmpty()) {
                    final Pair<String, Map<String, String>> pair = pendingEvents
                            .pop();
                    logEvent.invoke(null, pair.first, pair.second);
                }
            } catch (InvocationTargetException e) {
                DebugLog.info("Analytics", "FlurryAgent.logEvent error: InvocationTargetException");
            } catch (IllegalAccessException e) {
                DebugLog.info("Analytics", "FlurryAgent.logEvent error: IllegalAccessException");
            } catch (NoSuchMethodException e) {
                DebugLog.info("Analytics", "FlurryAgent.logEvent error: NoSuchMethodException");
            }


        } else {
            DebugLog.info("Analytics", "Something is not ok with Flurry");
        }
    }

    /**
     * Decrements first, then rejects a count below zero, so a stop without a matching start throws
     * IllegalStateException. Otherwise it ends the Flurry session whenever Flurry is set up, even
     * if other sessions are still counted.
     */
    public synchronized void onActivityStop(Context context) {
        activeSessions--;
        if (activeSessions < 0) {
            throw new IllegalStateException(
                    "Illegal activityStop call. Have you call a activityStart method before?");
        }
        if (!TextUtils.isEmpty(flurryKey) && flurryAgentClass != null) {
            try {
                final Method endSession = flurryAgentClass.getMethod(
                        "onEndSession", Context.class);
                endSession.invoke(null, context);
            } catch (InvocationTargetException e) {
                DebugLog.info("Analytics", "FlurryAgent.logEvent error: InvocationTargetException");
            } catch (IllegalAccessException e) {
                DebugLog.info("Analytics", "FlurryAgent.logEvent error: IllegalAccessException");
            } catch (NoSuchMethodException e) {
                DebugLog.info("Analytics", "FlurryAgent.logEvent error: NoSuchMethodException");
            }


        } else {
            DebugLog.info("Analytics", "Something is not ok with Flurry");
        }
    }

}
