// Stand-in for firebase-iid's FirebaseInstanceId, whose getToken asks Google's servers: this one
// makes the token for a sender from the id of this installation, kept in the preferences of the
// Firebase app it serves.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import com.google.firebase.FirebaseApp;
import java.util.List;
import java.util.UUID;

public class FirebaseInstanceId {
    private final FirebaseApp app;

    private FirebaseInstanceId(FirebaseApp app) {
        this.app = app;
    }

    /**
     * The instance of the default Firebase app, else of the first app set up under a name.
     *
     * @throws IllegalStateException when no Firebase app is set up
     */
    public static FirebaseInstanceId getInstance() {
        // getApps does not read its context
        List<FirebaseApp> apps = FirebaseApp.getApps(null);
        if (apps.isEmpty()) {
            throw new IllegalStateException("No FirebaseApp is initialized");
        }
        for (FirebaseApp app : apps) {
            if (app.isDefaultApp()) {
                return new FirebaseInstanceId(app);
            }
        }
        // Falling back to a named app happens only in this stub; the library's getInstance uses
        // the default app alone and throws when that app is not set up.
        return new FirebaseInstanceId(apps.get(0));
    }

    /** The installation's token for the sender, in the form "installation id:scope:sender id". */
    public String getToken(String senderId, String scope) {
        SharedPreferences prefs = app.getApplicationContext()
                .getSharedPreferences("FirebaseInstanceId", Context.MODE_PRIVATE);
        String installation = prefs.getString("installation", null);
        if (installation == null) {
            installation = UUID.randomUUID().toString();
            prefs.edit().putString("installation", installation).apply();
        }
        return installation + ":" + scope + ":" + senderId;
    }
}
