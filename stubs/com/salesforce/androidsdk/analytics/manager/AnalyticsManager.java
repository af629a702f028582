// Stand-in for the Salesforce Mobile SDK's AnalyticsManager: owns a user's event store.
package com.salesforce.androidsdk.analytics.manager;

import com.salesforce.androidsdk.analytics.store.EventStoreManager;

public class AnalyticsManager {
    private final EventStoreManager eventStoreManager = new EventStoreManager();

    public EventStoreManager getEventStoreManager() {
        return eventStoreManager;
    }
}
