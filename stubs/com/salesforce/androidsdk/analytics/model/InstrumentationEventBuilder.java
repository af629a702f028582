// Stand-in for the Salesforce Mobile SDK's InstrumentationEventBuilder: collects an event's fields
// and builds it with a fresh id and the device attributes.
package com.salesforce.androidsdk.analytics.model;

import android.content.Context;
import com.salesforce.androidsdk.analytics.SalesforceAnalyticsManager;
import com.salesforce.androidsdk.analytics.manager.AnalyticsManager;
import java.util.UUID;
import org.json.JSONObject;

public class InstrumentationEventBuilder {
    private long startTime;
    private long endTime;
    private String name;
    private JSONObject attributes;
    private Long sessionId;
    private InstrumentationEvent.SchemaType schemaType;
    private InstrumentationEvent.EventType eventType;
    private InstrumentationEvent.ErrorType errorType;
    private JSONObject page;

    private InstrumentationEventBuilder() {
    }

    public static InstrumentationEventBuilder getInstance(AnalyticsManager analyticsManager, Context context) {
        return new InstrumentationEventBuilder();
    }

    public InstrumentationEventBuilder startTime(long startTime) { this.startTime = startTime; return this; }
    public InstrumentationEventBuilder endTime(long endTime) { this.endTime = endTime; return this; }
    public InstrumentationEventBuilder name(String name) { this.name = name; return this; }
    public InstrumentationEventBuilder attributes(JSONObject attributes) { this.attributes = attributes; return this; }
    public InstrumentationEventBuilder sessionId(Long sessionId) { this.sessionId = sessionId; return this; }
    public InstrumentationEventBuilder schemaType(InstrumentationEvent.SchemaType schemaType) { this.schemaType = schemaType; return this; }
    public InstrumentationEventBuilder eventType(InstrumentationEvent.EventType eventType) { this.eventType = eventType; return this; }
    public InstrumentationEventBuilder errorType(InstrumentationEvent.ErrorType errorType) { this.errorType = errorType; return this; }
    public InstrumentationEventBuilder page(JSONObject page) { this.page = page; return this; }

    public InstrumentationEvent buildEvent() {
        // No field is checked here, so an event with no name or schema type is still built,
        // whereas the SDK's buildEvent throws EventBuilderException for such an event.
        return new InstrumentationEvent(UUID.randomUUID().toString(), startTime, endTime, name, attributes, sessionId,
                schemaType, eventType, errorType, page, SalesforceAnalyticsManager.getDeviceAppAttributes());
    }
}
