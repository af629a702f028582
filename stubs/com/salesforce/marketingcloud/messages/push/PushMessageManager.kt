// Stand-in for the Marketing Cloud SDK's push message manager: keeps the device's push token and
// shows Marketing Cloud pushes as notifications with the app's options.
package com.salesforce.marketingcloud.messages.push

import android.app.NotificationChannel
import android.app.NotificationManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.salesforce.marketingcloud.MarketingCloudConfig

class PushMessageManager internal constructor(private val config: MarketingCloudConfig) {
    /** The token Marketing Cloud sends this device's pushes to; null until the app sets one. */
    var pushToken: String? = null
        private set

    fun setPushToken(token: String) {
        // Only kept here; the SDK also registers the new token with Marketing Cloud.
        pushToken = token
    }

    /** Shows the push's title and alert; the id "_m" of the message keys the notification. */
    fun handleMessage(data: Map<String, String>) {
        val context = config.context
        val options = config.notificationCustomizationOptions
        val manager = NotificationManagerCompat.from(context)
        val channelId = options?.channelId ?: "com.salesforce.marketingcloud.DEFAULT_CHANNEL"
        if (manager.getNotificationChannel(channelId) == null) {
            manager.createNotificationChannel(NotificationChannel(channelId, "Marketing", NotificationManager.IMPORTANCE_DEFAULT))
        }
        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(options?.smallIconResId ?: context.applicationInfo.icon)
            .setContentTitle(data["title"])
            .setContentText(data["alert"])
            .setContentIntent(options?.launchIntentProvider?.getNotificationPendingIntent(context, data))
            .setAutoCancel(true)
            .build()
        manager.notify(data["_m"].hashCode(), notification)
    }

    companion object {
        /** Marketing Cloud marks its pushes with the sender id "SFMC". */
        @JvmStatic
        fun isMarketingCloudPush(data: Map<String, String>) = data["_sid"] == "SFMC"
    }
}
