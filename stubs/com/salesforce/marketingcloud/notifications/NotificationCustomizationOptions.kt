// Stand-in for the Marketing Cloud SDK's notification options: the small icon, the intent a
// notification opens and its channel (null: the SDK's own channel).
package com.salesforce.marketingcloud.notifications

import android.app.PendingIntent
import android.content.Context

class NotificationCustomizationOptions private constructor(
    val smallIconResId: Int,
    val launchIntentProvider: NotificationLaunchIntentProvider?,
    val channelId: String?
) {
    companion object {
        @JvmStatic
        fun create(smallIconResId: Int, launchIntentProvider: NotificationLaunchIntentProvider?, channelId: String?) =
            NotificationCustomizationOptions(smallIconResId, launchIntentProvider, channelId)
    }
}

/** Gives the intent a Marketing Cloud notification opens, from the push's data. */
interface NotificationLaunchIntentProvider {
    fun getNotificationPendingIntent(context: Context, message: Map<String, String>): PendingIntent?
}
