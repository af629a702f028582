/*
 * Fetches a push notification's thumbnail as a Bitmap, either from a notification id or directly
 * from an image URL. loadFromId asks the REST API for the notification, parses it and passes its
 * imageUrl to load. load parses the URL, checks a per-user ImageCache, and on a miss downloads,
 * decodes and caches the image. Each step records a GlobalMarker through the delegated
 * MarkerScope, and caught failures are logged and returned as null instead of thrown. Both entry
 * points switch to NetworkScope's coroutine context.
 */
package com.obnerex.community.push

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.obnerex.community.cache.ImageCache
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.scopes.NetworkScope
import com.obnerex.community.service.CommunityUserManager
import com.obnerex.community.service.OkHttpRestService
import com.salesforce.androidsdk.rest.RestRequest
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject
import java.net.URI

/**
 * The user manager and REST service are Lazy, so neither is resolved until a load first needs it.
 */
internal class ThumbnailBitmapLoader(
        private val context: Context,
        private val lazyUserManager: Lazy<CommunityUserManager>,
        private val lazyRestService: Lazy<OkHttpRestService>,
        markerScope: MarkerScope<GlobalMarker>
) : MarkerScope<GlobalMarker> by markerScope {
    suspend fun loadFromId(notificationId: String?): Bitmap? = withContext(NetworkScope.coroutineContext) {
        if (notificationId == null) {
            markWarn(GlobalMarker.PushNotificationFetched) {
                attributes(JSONObject().put("reason", "missing notification id"))
            }
            return@withContext null
        }

        try {
            val requestForNotification = RestRequest.getRequestForNotification("v49.0", notificationId)
            val client = lazyUserManager.value.getRestClient()
            // The user's rest client both builds the request and supplies the OkHttpClient that
            // sends it below.
            val okRequest = client.buildRequest(requestForNotification)

            val response = lazyRestService.value.withClient(client.okHttpClient)
                    .sendSyncForString(okRequest)

            if (!response.successful) {
                markWarn(GlobalMarker.PushNotificationFetched) {
                    attributes(JSONObject().put("reason", "notification fetch failed"))
                }
                return@withContext null
            }

            // The fetched marker is recorded only after a successful response; parse errors that
            // follow still reach the catch below.
            mark(GlobalMarker.PushNotificationFetched)

            val basicNotification = parseNotification(response.data)
            return@withContext load(basicNotification.imageUrl)
        } catch (t: Throwable) {
            markWarn(GlobalMarker.PushNotificationFetched) {
                attributes(JSONObject().put("error", t.message))
            }
            return@withContext null
        }
    }

    suspend fun load(imageUrl: String?): Bitmap? = withContext(NetworkScope.coroutineContext) {
        // A null or malformed URL makes URI construction throw, so normalizeImageUrl logs an error
        // and returns null, and this branch then adds a warning.
        val normalizedImageUrl = normalizeImageUrl(imageUrl)
                ?: run {
                    markWarn(GlobalMarker.PushThumbnailImageLoaded) {
                        attributes(JSONObject().put("reason", "missing image url"))
                    }
                    return@withContext null
                }

        try {
            // The cache is created on each call for the user current at that moment.
            val cache = ImageCache(context, this@ThumbnailBitmapLoader, lazyUserManager.value.user)
            val cacheResult = cache[normalizedImageUrl]

            val image = when (cacheResult) {
                is ImageCache.ImageCacheResult.InCache -> {
                    cacheResult.bitmap
                }
                is ImageCache.ImageCacheResult.CacheMiss -> {
                    val imageRequest = Request.Builder().url(normalizedImageUrl.toString()).build()
                    // Unlike the notification call, the image download goes through the service
                    // without a per-user client.
                    val imageResponse = lazyRestService.value.sendSyncForStream(imageRequest)
                    // Writing the decoded bitmap back means a later load of the same URL is served
                    // from the cache.
                    BitmapFactory.decodeStream(imageResponse.data).apply {
                        mark(GlobalMarker.PushThumbnailImageLoaded)
                        cache.upsert(normalizedImageUrl, this)
                    }
                }
            }

            return@withContext image
        } catch (t: Throwable) {
            markWarn(GlobalMarker.PushThumbnailImageLoaded) {
                attributes(JSONObject().put("error", t.message))
            }
            return@withContext null
        }
    }

    private suspend fun normalizeImageUrl(imageUrl: String?): URI? {
        return try {
            URI(imageUrl).also { mark(GlobalMarker.PushThumbnailUrlNormalized) }
        } catch (t: Throwable) {
            markError(GlobalMarker.PushThumbnailUrlNormalized) {
                attributes(JSONObject().put("imageUrl", imageUrl))
            }
            return null
        }
    }
}
