/*
 * Defines the Marketing Cloud manager contract and the helpers that drive it: install turns each
 * active site into a production or sandbox key and enables the SDK for that key, logForever writes
 * each emitted status to the log, and exponentialBackoff computes retry delays.
 */
package com.obnerex.community.app

import android.app.Activity
import com.obnerex.community.service.AppServices
import com.obnerex.community.sites.Site
import com.salesforce.mysalesforce.facade.dsl.v3.facade.features.MarketingCloud
import com.salesforce.mysalesforce.facade.dsl.v3.facade.features.MarketingCloudItems
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.onEach

interface MarketingCloudManager {

    suspend fun enable(key: MarketingCloudKey?)
    suspend fun delayed(key: MarketingCloudKey?)

    val status: SharedFlow<Status>
    val profileId: StateFlow<String?>

    fun isGeofencingEnabled(key: MarketingCloudKey?): Boolean
    fun registerForGeofencePushIfNeeded(activity: Activity)
    fun updateContactKey()
    fun handlePermissionsResult(requestCode: Int, grantResults: IntArray)
}

/**
 * Maps each key to the string used as an item key in the facade's Marketing Cloud config.
 */
internal val MarketingCloudKey.facadeKey
  get() = when (this) {
    MarketingCloudKey.Production -> "production"
    MarketingCloudKey.Sandbox -> "sandbox"
  }

/**
 * Returns the config of the first item whose key equals the facade key; it is null when the
 * receiver or its items are null or nothing matches, and a null key only matches an item whose key
 * is null.
 */
internal fun MarketingCloudItems?.first(key: MarketingCloudKey?): MarketingCloud? {
  return this?.items?.firstOrNull { it.key == key?.facadeKey }?.value
}

fun MarketingCloudManager.install(
  activeSites: Flow<Site?> = AppServices.sites.active,
  coroutineScope: CoroutineScope = GlobalServices.globalScope
) {
  // Null sites are dropped, and mapLatest cancels any enable still running for the previous site
  // once a new site arrives. Site ids other than the three listed map to a null key, which is
  // still passed to enable.
  activeSites
    .filterNotNull()
    .mapLatest { site ->
      val key: MarketingCloudKey? = when (site.id) {
        "com.obnerex.sandbox" -> MarketingCloudKey.Sandbox
        "com.obnerex.main", "com.obnerex.playground" -> MarketingCloudKey.Production
        else -> null
      }
      enable(key)
    }
    .launchIn(coroutineScope)
}

fun MarketingCloudManager.logForever() {
  GlobalServices.globalCollect(status.onEach {
    val message = when (it) {
      Status.Unknown -> "The Marketing Cloud SDK manager is starting up."
      Status.Disabled -> "Disabled the previous Marketing Cloud SDK, if one was enabled."
      Status.NotPresent -> "Marketing Cloud SDK config is not present in facade."
      is Status.NotFound -> "No Marketing Cloud SDK config could be found with key: ${it.key}"
      is Status.Enabled -> "Enabled ${it.key} Marketing Cloud SDK."
      is Status.Ready -> "${it.key} Marketing Cloud SDK is ready."
      is Status.DelayedRegistration -> "Marketing cloud registration should be delayed until login."
    }
    GlobalServices.logger.i(message)
  })
}

/**
 * The growth part is 1000 × factor^count, capped at maxMs, and minMs is added after the cap. With
 * minMs 500, maxMs 10000 and count 2 the result is 500 + 2250 = 2750, and a large count yields
 * 10500.
 */
internal fun exponentialBackoff(
  count: Long,
  minMs: Long,
  maxMs: Long,
  factor: Double = 1.5
) = minMs + (1000 * factor.pow(count.toInt())).toLong().coerceAtMost(maxMs)
