/*
 * Keeps decoded bitmaps in an in-memory LRU map keyed by URI. It also keeps a per-user directory
 * under the app cache dir holding a JSON timestamp file, and that file decides when the whole
 * cache expires. Reads and writes first call initializeIfNeeded, so the directory and timestamp
 * exist before use. checkIfExpired compares that timestamp with a lifespan and clears all entries
 * when it is too old. Failures are caught and reported as error markers, and the caller gets a
 * fallback value instead of an exception.
 */
package com.obnerex.community.cache

import android.content.Context
import android.graphics.Bitmap
import android.util.LruCache
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.app.mapper
import com.obnerex.community.marker.End
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.marker.setErrorReason
import com.obnerex.community.model.User
import com.obnerex.community.scopes.FileScope
import com.salesforce.androidsdk.accounts.UserAccount
import java.io.File
import java.net.URI
import kotlinx.coroutines.withContext
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
In-memory LruCache of bitmaps keyed by URI, with a timestamp file on disk used for expiry.
Instrumented logging provided inside the class (rather than at the point of use)
 */
class ImageCache(
    private val context: Context,
    markerScope: MarkerScope<GlobalMarker>,
    user: User
) : MarkerScope<GlobalMarker> by markerScope {
    /**
     * Logged-in users get a community-level path from their account bundle; guests share the fixed
     * "default" subdirectory, so their timestamps are kept apart.
     */
    private val subDirectoryPath = when (user) {
        is User.LoggedIn -> {
            UserAccount(user.bundle).getCommunityLevelStoragePath(UserAccount(user.bundle).communityId)
        }
        is User.Guest -> {
            "default"
        }
    }

    /**
     * Capacity is passed straight from cacheMaxSize to LruCache; that getter has no backing field,
     * so it can be read here even though it is declared later.
     */
    private val memoryCache: LruCache<URI, Bitmap> = LruCache(cacheMaxSize)

    val cacheMaxSize: Int
        get() = 8388608

    /**
     * Rebuilt on every access from the context cache dir plus subDirectoryPath, so it always
     * points at the current user's directory.
     */
    val imageCacheDir: File
        get() = File(File(context.cacheDir, "/imageCache"), subDirectoryPath)

    suspend fun initializeIfNeeded() = withContext(FileScope.coroutineContext) {
        if (!imageCacheDir.exists()) {
            imageCacheDir.mkdirs()
        }
        // Writes a timestamp only when the file is missing, so an existing expiry clock is never
        // reset by a later read or write.
        if (!File(imageCacheDir, "cacheTimestamp.tmp").exists()) {
            updateTimestamp()
        }
    }

    val cacheCurrentSize: Int
        get() {
            return try {
                memoryCache.size()
            } catch (e: Throwable) {
                // The getter is not suspending, so the error marker is sent from a global
                // coroutine while 0 is returned at once.
                GlobalServices.globalLaunch {
                    markError(
                        GlobalMarker.ImageCacheFailedToGetSize
                    ) { setErrorReason(e) }
                }
                0
            }
        }

    /**
     * Reads the timestamp file with a custom serializer, so a stored object without a date decodes
     * to TimeStampNotAvailable rather than failing.
     */
    @Serializable(with = CacheTimestampResult.CacheTimestampSerializer::class)
    sealed class CacheTimestampResult {
        @Serializable
        data class CacheTimestamp(val lastUpdated: Long) : CacheTimestampResult()

        @Serializable
        object TimeStampNotAvailable : CacheTimestampResult()

        @Suppress("UNUSED")
        object CacheTimestampSerializer :
            JsonContentPolymorphicSerializer<CacheTimestampResult>(
                CacheTimestampResult::class
            ) {
            override fun selectDeserializer(element: JsonElement): DeserializationStrategy<out CacheTimestampResult> {
                // Only the presence of a "lastUpdated" primitive is checked; a non-object element
                // throws here, and getLastUpdateTime catches it.
                return when (element.jsonObject["lastUpdated"]?.jsonPrimitive) {
                    null -> {
                        // no lastUpdated value stored
                        TimeStampNotAvailable.serializer()
                    }
                    else -> {
                        CacheTimestamp.serializer()
                    }
                }
            }
        }
    }

    /**
     * Returned by get, so callers branch on hit or miss instead of checking for null.
     */
    sealed class ImageCacheResult {
        object CacheMiss : ImageCacheResult()
        class InCache(val bitmap: Bitmap) : ImageCacheResult()
    }

    /**
     * Returns the written time in epoch milliseconds, or 0L if serialising or writing fails; the
     * file is overwritten, not appended.
     */
    suspend fun updateTimestamp(): Long {
        return withContext(FileScope.coroutineContext) {
            try {
                val currentTime = System.currentTimeMillis()
                val cacheTimestamp = CacheTimestampResult.CacheTimestamp(currentTime)
                val serialized = mapper.encodeToString(cacheTimestamp)
                File(imageCacheDir, "cacheTimestamp.tmp").writeText(serialized)
                currentTime
            } catch (e: Throwable) {
                markError(
                    GlobalMarker.ImageCacheFailedToWriteTimestamp
                ) { setErrorReason(e) }
                0L
            }
        }
    }

    @Suppress("BlockingMethodInNonBlockingContext")
    suspend fun getLastUpdateTime(): CacheTimestampResult = withContext(FileScope.coroutineContext) {
        try {
            val timestampString = File(imageCacheDir, "cacheTimestamp.tmp").bufferedReader().use {
                it.readText()
            }
            mapper.decodeFromString(
                CacheTimestampResult.serializer(),
                timestampString
            )
        } catch (e: Throwable) {
            markError(
                GlobalMarker.ImageCacheFailedToReadTimestamp
            ) { setErrorReason(e) }
            // A missing, unreadable or malformed file all end here, and checkIfExpired then treats
            // the cache as never expiring.
            CacheTimestampResult.TimeStampNotAvailable
        }
    }

    /**
     * The try expression is the result, so the caller gets the marker from whichever branch ran.
     */
    suspend fun upsert(url: URI, bitmap: Bitmap): End.Marker =
        withContext(FileScope.coroutineContext) {
            // Ensures the directory and timestamp exist before the first entry, which starts the
            // expiry clock.
            initializeIfNeeded()
            try {
                memoryCache.put(url, bitmap)
                mark(GlobalMarker.ImageAddedToCache)
            } catch (e: Throwable) {
                markError(GlobalMarker.ImageCacheFailedToWriteBitmap) { setErrorReason(e) }
            }
        }

    suspend fun checkIfExpired(lifespan: Long) {
        getLastUpdateTime().let { result ->
            if (result is CacheTimestampResult.CacheTimestamp) {
                // Expired when the timestamp is older than now minus lifespan, e.g. now 5000,
                // lifespan 1000, lastUpdated 3000 gives 4000 > 3000, so the cache is cleared.
                if ((System.currentTimeMillis() - lifespan) > result.lastUpdated) {
                    // Entries are cleared before the timestamp is renewed, so the new expiry
                    // period starts with an empty cache.
                    evictAll()
                    updateTimestamp()
                    mark(GlobalMarker.ImageCacheRemovingExpired)
                }
            }
        }
    }

    suspend fun evictAll() = withContext(FileScope.coroutineContext) {
        try {
            memoryCache.evictAll()
        } catch (e: Throwable) {
            markError(GlobalMarker.ImageCacheFailedToEvictAll) { setErrorReason(e) }
        }
    }

    /**
     * Clears the same in-memory entries as evictAll but reports failures under its own marker; the
     * directory and timestamp file are left on disk.
     */
    suspend fun delete() = withContext(FileScope.coroutineContext) {
        try {
            memoryCache.evictAll()
        } catch (e: Throwable) {
            markError(GlobalMarker.ImageCacheFailedToDeleteCache) { setErrorReason(e) }
        }
    }

    suspend operator fun get(url: URI): ImageCacheResult = withContext(FileScope.coroutineContext) {
        initializeIfNeeded()
        // A lookup failure is logged and treated like a miss, so callers only ever see CacheMiss
        // or InCache.
        val bitmap: Bitmap? = try {
            memoryCache.get(url)
        } catch (e: Throwable) {
            markError(GlobalMarker.ImageCacheFailedToGetSnapshot) { setErrorReason(e) }
            null
        }
        if (bitmap == null) {
            mark(GlobalMarker.ImageNotInCache)
            ImageCacheResult.CacheMiss
        } else {
            mark(GlobalMarker.ImageRetrievedFromCache)
            ImageCacheResult.InCache(bitmap)
        }
    }
}
