/*
 * Hooks into the Marketing Cloud SDK so that tapping a notification goes through the app's
 * deep-link manager and opens the main activity.
 */
package com.obnerex.community.push

import android.app.PendingIntent
import android.content.Context
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.deeplink.Source
import com.obnerex.community.deeplink.pendingIntent
import com.salesforce.marketingcloud.notifications.NotificationLaunchIntentProvider

/**
 * Opens a Marketing Cloud notification in the main activity, at the message's open-direct URL
 * ("_od") when it has one.
 */
class MarketingCloudPushIntentProvider : NotificationLaunchIntentProvider {
    /**
     * A message without "_od" passes null to create. Source.Notification marks the link as coming
     * from a notification.
     */
    override fun getNotificationPendingIntent(context: Context, message: Map<String, String>): PendingIntent =
        GlobalServices.deepLinkManager.create(message["_od"], Source.Notification).pendingIntent(context)
}
