// Stand-in for the Salesforce Mobile SDK's push listener: the service that receives Firebase
// messages (action com.google.firebase.MESSAGING_EVENT) and hands each message's data, the
// intent's string extras, to the receiver set with SalesforceSDKManager.setPushNotificationReceiver.
package com.salesforce.androidsdk.push;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import com.salesforce.androidsdk.app.SalesforceSDKManager;
import java.util.HashMap;
import java.util.Map;

public class PushMessageService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PushNotificationInterface receiver = SalesforceSDKManager.getInstance().getPushNotificationReceiver();
        Bundle extras = intent == null ? null : intent.getExtras();
        if (receiver != null && extras != null) {
            Map<String, String> data = new HashMap<>();
            for (String key : extras.keySet()) {
                if (extras.get(key) instanceof String) data.put(key, extras.getString(key));
            }
            receiver.onPushMessageReceived(data);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
