/*
 * Storage for analytics events: load or save the list, or append one event's parameters.
 */
package com.telveza.ads.analytics;

import java.util.List;
import java.util.Map;

public interface EventStore {

    List<AnalyticsEvent> loadEvents();

    void saveEvents(List<AnalyticsEvent> events);

    void addEvent(Map<String, String> eventParams);

}
