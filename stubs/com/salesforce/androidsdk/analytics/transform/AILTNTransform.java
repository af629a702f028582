// Stand-in for the Salesforce Mobile SDK's AILTNTransform: turns an instrumentation event into an
// AILTN log payload.
package com.salesforce.androidsdk.analytics.transform;

import com.salesforce.androidsdk.analytics.model.InstrumentationEvent;
import org.json.JSONException;
import org.json.JSONObject;

public class AILTNTransform {
    /** The payload, or null when the event cannot be written as one. */
    public JSONObject transform(InstrumentationEvent event) {
        try {
            return new JSONObject()
                    .put("schemaType", event.getSchemaType())
                    .put("id", event.getEventId())
                    .put("eventSource", event.getName())
                    .put("ts", event.getStartTime())
                    .put("duration", event.getEndTime() - event.getStartTime())
                    .put("clientSessionId", event.getSessionId())
                    .put("eventType", event.getEventType())
                    .put("errorType", event.getErrorType())
                    .put("attributes", event.getAttributes())
                    .put("page", event.getPage())
                    .put("deviceAttributes", event.getDeviceAppAttributes().toJson());
        } catch (JSONException e) {
            return null;
        }
    }
}
