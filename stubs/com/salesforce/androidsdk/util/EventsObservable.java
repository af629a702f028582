// Stand-in for the Salesforce Mobile SDK's EventsObservable: announces SDK life-cycle events (here
// to the log, as nothing in the app observes them).
package com.salesforce.androidsdk.util;

import android.util.Log;

public class EventsObservable {
    public enum EventType { AppCreateComplete }

    private static final EventsObservable INSTANCE = new EventsObservable();

    public static EventsObservable get() {
        return INSTANCE;
    }

    public void notifyEvent(EventType type) {
        // Only logs here; the SDK passes the event on to its observers.
        Log.i("EventsObservable", "Event: " + type);
    }
}
