/*
 * Handles incoming push messages. Marketing Cloud pushes go to that SDK; all other pushes have
 * their "content" JSON parsed into a Payload and shown as a system notification. Tapping the
 * notification opens a deep link, and the notification may carry a thumbnail. Each stage is
 * recorded through the delegated marker scope: receipt is tagged by origin, parsing is timed as a
 * span that ends with payload fields or an error, and display gets its own mark. All work runs in
 * one GlobalServices launch, and after either branch a broadcast asks the notification bell to
 * refresh.
 */
package com.obnerex.community.push

import android.app.Application
import android.content.Intent
import com.obnerex.community.activity.ACTION_REFRESH_NOTIFICATION_BELL
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.app.RequestCodes
import com.obnerex.community.deeplink.DeepLink
import com.obnerex.community.deeplink.Source
import com.obnerex.community.deeplink.pendingIntent
import com.obnerex.community.drawer.DrawerManager
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.service.CommunityUserManager
import com.obnerex.community.service.OkHttpRestService
import com.salesforce.androidsdk.push.PushNotificationInterface
import com.salesforce.marketingcloud.MarketingCloudSdk
import com.salesforce.marketingcloud.messages.push.PushMessageManager
import com.salesforce.mysalesforce.facade.dsl.AndroidFacade3
import kotlinx.coroutines.coroutineScope

class PushPresenter(
    private val application: Application,
    private val facade: AndroidFacade3,
    private val lazyUserManager: Lazy<CommunityUserManager>,
    private val lazyRestService: Lazy<OkHttpRestService>,
    private val lazyDrawerManager: Lazy<DrawerManager>,
    private val markerScope: MarkerScope<GlobalMarker>
) : PushNotificationInterface, MarkerScope<GlobalMarker> by markerScope {

    /**
     * Built once per presenter and shares the lazy user manager, rest service and marker scope
     * passed to this class.
     */
    private val thumbnailBitmapLoader = ThumbnailBitmapLoader(
        application,
        lazyUserManager,
        lazyRestService,
        markerScope
    )

    private fun Map<String, String>.isMarketingCloudPush(): Boolean =
        PushMessageManager.isMarketingCloudPush(this)

    override fun onPushMessageReceived(data: Map<String, String>) {
        GlobalServices.globalLaunch {
            if (data.isMarketingCloudPush()) {
                mark(GlobalMarker.PushReceived) {
                    type = "salesforce"
                }
                MarketingCloudSdk.requestSdk { sdk ->
                    sdk.pushMessageManager.handleMessage(data)
                }
            } else {
                mark(GlobalMarker.PushReceived) {
                    type = "ufn"
                }
                try {
                    start(GlobalMarker.PushPayloadParsed)
                    // An absent key makes requireNotNull throw IllegalArgumentException with this
                    // message, which the catch below records as a parse error, so the launch
                    // carries on to the bell broadcast.
                    val json = requireNotNull(data["content"]) {
                        "Push JSON is missing the top-level key 'content'."
                    }
                    val payload = parsePayload(json)
                    end(GlobalMarker.PushPayloadParsed) {
                        title = payload.title
                        body = payload.body
                        sourceId = payload.sourceId
                        sourceObjectName = payload.sourceObjectName
                        // Null target fields are recorded as empty strings.
                        targetPageRef = payload.targetPageRef ?: ""
                        targetPageUrl = payload.targetPageUrl ?: ""
                    }
                    present(payload)
                } catch (throwable: Throwable) {
                    endError(GlobalMarker.PushPayloadParsed) {
                        error = throwable
                    }
                }
            }
            // Lets the in-app notification bell reload its contents
            application.sendBroadcast(Intent(ACTION_REFRESH_NOTIFICATION_BELL))
        }
    }

    /**
     * The drawer manager is resolved only when a notification is actually posted; the block's
     * value is that manager, which onPushMessageReceived ignores.
     */
    private suspend fun present(payload: Payload) = coroutineScope {
        val drawerManager = lazyDrawerManager.value
        drawerManager.notify(RequestCodes.tempRequestCode, DrawerManager.Channel.Push) { builder -> with(builder) {
            setContentTitle(getNonEmptyTitle(payload))
            setContentText(payload.body)
            setContentIntent(getDeepLink(payload).pendingIntent(application, payload.sourceId.toString()))
            // A large icon is set only when the loader returns a bitmap; otherwise the
            // notification has no thumbnail.
            thumbnailBitmapLoader.loadFromId(payload.sourceId.toString())?.let { setLargeIcon(it) }
        } }
        mark(GlobalMarker.PushOsNotificationShown)
        drawerManager
    }

    /**
     * A non-null targetPageRef takes priority and is tagged as coming from a notification; only
     * when it is null is the link built from sourceId.
     */
    private fun getDeepLink(payload: Payload): DeepLink? =
        if (payload.targetPageRef != null) {
            GlobalServices.deepLinkManager.createPageRef(payload.targetPageRef, Source.Notification)
        } else {
            GlobalServices.deepLinkManager.create(payload.sourceId)
        }

    /**
     * An empty title such as "" falls back to the facade's public name, so the notification never
     * shows a blank title.
     */
    private fun getNonEmptyTitle(payload: Payload): String =
        payload.title.takeIf(String::isNotEmpty) ?: facade.`public`.name
}
