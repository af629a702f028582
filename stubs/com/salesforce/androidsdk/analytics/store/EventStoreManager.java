// Stand-in for the Salesforce Mobile SDK's EventStoreManager: keeps instrumentation events in
// memory, in the order they were stored, until they are deleted.
package com.salesforce.androidsdk.analytics.store;

import com.salesforce.androidsdk.analytics.model.InstrumentationEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EventStoreManager {
    private final Map<String, InstrumentationEvent> events = new LinkedHashMap<>();

    public synchronized void storeEvent(InstrumentationEvent event) {
        events.put(event.getEventId(), event);
    }

    public synchronized List<InstrumentationEvent> fetchAllEvents() {
        return new ArrayList<>(events.values());
    }

    public synchronized void deleteEvents(List<String> eventIds) {
        if (eventIds != null) events.keySet().removeAll(eventIds);
    }
}
