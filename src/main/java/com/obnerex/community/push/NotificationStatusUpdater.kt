/*
 * Marks a push notification as read on the server for the current user. markRead moves onto the
 * network coroutine context and does nothing unless the user is logged in. It then builds a
 * notification-update REST request, sends it synchronously through the user's rest client, and
 * logs whether it succeeded. Errors raised while sending are logged rather than thrown.
 */
package com.obnerex.community.push

import android.content.Context
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.model.User
import com.obnerex.community.scopes.NetworkScope
import com.obnerex.community.service.CommunityUserManager
import com.salesforce.androidsdk.rest.ApiVersionStrings
import com.salesforce.androidsdk.rest.RestRequest
import kotlinx.coroutines.withContext

class NotificationStatusUpdater(
    private val userManager: CommunityUserManager,
    private val markerScope: MarkerScope<GlobalMarker>,
) : MarkerScope<GlobalMarker> by markerScope {

    suspend fun markRead(context: Context, notificationId: String): Unit = withContext(NetworkScope.coroutineContext) {
        when (userManager.user) {
            is User.LoggedIn -> {
                // The true argument asks for the read state that gives markRead its purpose.
                val request = RestRequest.getRequestForNotificationUpdate(
                    ApiVersionStrings.getVersionNumber(context),
                    notificationId,
                    true,
                    null
                )
                try {
                    val restClient = userManager.getRestClient()
                    val okRequest = restClient.buildRequest(request)
                    // This blocking send runs on the network context that withContext switched to
                    // above.
                    val response = GlobalServices.okHttpRestService.withClient(restClient.okHttpClient).sendSyncForString(okRequest)
                    if (response.successful) {
                        GlobalServices.logger.i("Push marked as read. ID: $notificationId")
                    } else {
                        GlobalServices.logger.w(
                            "Mark push notification ID:$notificationId REST call failed with ${response.httpCode}",
                        )
                    }
                } catch (e: Throwable) {
                    // Catching Throwable keeps any failure to get the client or send the request
                    // inside markRead.
                    GlobalServices.logger.e("Failed to mark notification as read. ID: $notificationId", e)
                }
            }
            else -> Unit
        }
    }
}
