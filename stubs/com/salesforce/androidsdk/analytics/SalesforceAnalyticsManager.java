// Stand-in for the Salesforce Mobile SDK's SalesforceAnalyticsManager: one analytics manager (and
// event store) per user and community, one for guests, and the device's attributes.
package com.salesforce.androidsdk.analytics;

import com.salesforce.androidsdk.accounts.UserAccount;
import com.salesforce.androidsdk.analytics.manager.AnalyticsManager;
import com.salesforce.androidsdk.analytics.model.DeviceAppAttributes;
import com.salesforce.androidsdk.analytics.store.EventStoreManager;
import java.util.HashMap;
import java.util.Map;

public class SalesforceAnalyticsManager {
    private static final Map<String, SalesforceAnalyticsManager> INSTANCES = new HashMap<>();

    private final AnalyticsManager analyticsManager = new AnalyticsManager();

    public static synchronized SalesforceAnalyticsManager getInstance(UserAccount account, String communityId) {
        String key = account.getOrgId() + "/" + account.getUserId() + "/" + communityId;
        SalesforceAnalyticsManager manager = INSTANCES.get(key);
        if (manager == null) INSTANCES.put(key, manager = new SalesforceAnalyticsManager());
        return manager;
    }

    public static synchronized SalesforceAnalyticsManager getUnauthenticatedInstance() {
        SalesforceAnalyticsManager manager = INSTANCES.get("");
        if (manager == null) INSTANCES.put("", manager = new SalesforceAnalyticsManager());
        return manager;
    }

    public static DeviceAppAttributes getDeviceAppAttributes() {
        return new DeviceAppAttributes();
    }

    public AnalyticsManager getAnalyticsManager() {
        return analyticsManager;
    }

    public EventStoreManager getEventStoreManager() {
        return analyticsManager.getEventStoreManager();
    }
}
