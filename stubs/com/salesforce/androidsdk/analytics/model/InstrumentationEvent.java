// Stand-in for the Salesforce Mobile SDK's InstrumentationEvent: one timed analytics event.
package com.salesforce.androidsdk.analytics.model;

import org.json.JSONObject;

public class InstrumentationEvent {
    /**
     * This stub has two schema types; the SDK's enum also has LightningPageView and
     * LightningError.
     */
    public enum SchemaType { LightningInteraction, LightningPerformance }
    public enum EventType { user, system }
    public enum ErrorType { info, warn, error }

    private final String eventId;
    private final long startTime;
    private final long endTime;
    private final String name;
    private final JSONObject attributes;
    private final Long sessionId;
    private final SchemaType schemaType;
    private final EventType eventType;
    private final ErrorType errorType;
    private final JSONObject page;
    private final DeviceAppAttributes deviceAppAttributes;

    InstrumentationEvent(String eventId, long startTime, long endTime, String name, JSONObject attributes, Long sessionId,
                         SchemaType schemaType, EventType eventType, ErrorType errorType, JSONObject page,
                         DeviceAppAttributes deviceAppAttributes) {
        this.eventId = eventId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.name = name;
        this.attributes = attributes;
        this.sessionId = sessionId;
        this.schemaType = schemaType;
        this.eventType = eventType;
        this.errorType = errorType;
        this.page = page;
        this.deviceAppAttributes = deviceAppAttributes;
    }

    public String getEventId() { return eventId; }
    public long getStartTime() { return startTime; }
    public long getEndTime() { return endTime; }
    public String getName() { return name; }
    public JSONObject getAttributes() { return attributes; }
    public Long getSessionId() { return sessionId; }
    public SchemaType getSchemaType() { return schemaType; }
    public EventType getEventType() { return eventType; }
    public ErrorType getErrorType() { return errorType; }
    public JSONObject getPage() { return page; }
    public DeviceAppAttributes getDeviceAppAttributes() { return deviceAppAttributes; }
}
