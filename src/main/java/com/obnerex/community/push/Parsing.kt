/*
 * Decodes push JSON with the shared mapper and marks opened notifications as read on the server.
 */
package com.obnerex.community.push

import android.content.Context
import android.content.Intent
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.app.mapper
import com.obnerex.community.deeplink.parseNotificationId

/**
 * Reads the payload from a push's "content" JSON, where it stands under "sfdc".
 */
fun parsePayload(json: String): Payload = mapper.decodeFromString<Content>(json).payload

/**
 * The target type, Notification, comes from the return type.
 */
fun parseNotification(json: String): Notification = mapper.decodeFromString(json)

/**
 * Marks the notification an intent was opened from as read on the server; other intents do nothing.
 */
suspend fun markNotificationAsRead(intent: Intent?, context: Context) {
    // parseNotificationId takes a nullable Intent; when it gives null, nothing is sent.
    intent.parseNotificationId()?.let { GlobalServices.notificationStatusUpdater.markRead(context, it) }
}
