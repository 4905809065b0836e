package com.telveza.ads.analytics;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * One stored analytics event: the parameters it is sent with.
 */
public final class AnalyticsEvent implements Serializable {

    private final HashMap<String, String> params;

    public AnalyticsEvent(Map<String, String> params) {
        // Copies the map so later changes by the caller do not reach the stored event.
        this.params = new HashMap<String, String>(params);
    }

    public Map<String, String> getParams() {
        // Returns the stored map itself; changing it changes the event.
        return params;
    }
}
