/*
 * Builds the PendingIntent that opens the main activity for a deep link, and reads a notification
 * id back from such an intent. A Location becomes a VIEW intent on its URL; a PageRef becomes a
 * VIEW intent carrying the page reference extra. Every intent gets the source and notification id
 * extras. parseNotificationId has the DeepLinkManager parse the intent and returns the id only
 * when the link's source is Notification.
 */
@file:JvmName("ExtensionsKt")

package com.obnerex.community.deeplink

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Parcelable
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.app.MAIN_ACTIVITY_CLASS
import com.obnerex.community.app.RequestCodes
import com.obnerex.community.uri.Location2

fun DeepLink?.pendingIntent(
  context: Context,
  notificationId: String? = null
): PendingIntent {
  val intent = Intent(context, MAIN_ACTIVITY_CLASS)

  val deepLinkUri = when (this) {
    // A null link still builds an intent with source Unknown, which opens the main activity with
    // no data.
    null, is DeepLink.PageRef -> null
    is DeepLink.Location -> {
      val url = when (val location = location) {
        is Location2.Managed.External -> location.data
        is Location2.Managed.ExternalBrowser -> location.managedUrl.value.toString()
        is Location2.Managed.InAppBrowser -> location.managedUrl.value.toString()
        is Location2.Managed.WithinApp -> location.managedUrl.value.toString()
        is Location2.Managed.SharedCookie -> location.managedUrl.value.toString()
        is Location2.Managed.Logout -> location.logoutUrl.toString()
      }
      Uri.parse(url)
    }
  }

  if (deepLinkUri != null) {
    intent.data = deepLinkUri
    intent.action = Intent.ACTION_VIEW
  }

  if (this is DeepLink.PageRef) {
    intent.putExtra(PAGE_REFERENCE_EXTRA_KEY, pageRef)
    intent.action = Intent.ACTION_VIEW
  }

  // parse reads the source back to recognise links opened from notifications.
  intent.putExtra("deepLinkSource", (this?.source ?: Source.Unknown) as Parcelable)
  // A null id is still put, so the extra is present with a null value.
  intent.putExtra(DEEP_LINK_NOTIFICATION_ID_EXTRA_KEY, notificationId)

  // Every call uses the same request code with FLAG_UPDATE_CURRENT, so an earlier PendingIntent
  // with the same action and data has its extras replaced instead of a second one being made.
  return PendingIntent.getActivity(
    context,
    RequestCodes.tempRequestCode,
    intent,
    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
  )
}

fun Intent?.parseNotificationId(deepLinkManager: DeepLinkManager = GlobalServices.deepLinkManager): String? {
  return this?.let {
    val deepLink = deepLinkManager.parse(intent = it)
    if (deepLink?.source == Source.Notification) {
      it.getStringExtra(DEEP_LINK_NOTIFICATION_ID_EXTRA_KEY)
    } else {
      null
    }
  }
}

const val PAGE_REFERENCE_EXTRA_KEY: String = "pageReference"
const val DEEP_LINK_NOTIFICATION_ID_EXTRA_KEY = "deepLinkNotificationId"
