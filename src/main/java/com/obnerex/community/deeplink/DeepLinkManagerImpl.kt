/*
 * Turns intents, record ids and text into DeepLink values, resolving against the community URL
 * held in currentCommunityUrl. parse filters the intent first. It then sends notification links
 * through asNotificationLocation and other data through create, and falls back to a page
 * reference. create classifies text with matchLocationManager using the current auth config.
 */
package com.obnerex.community.deeplink

import android.content.Intent
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.compat.IntentCompat
import com.obnerex.community.managers.MatchLocationManager
import com.obnerex.community.sfdcid.SfdcId
import com.obnerex.community.uri.AbsoluteUrlResult
import com.obnerex.community.uri.Location2
import com.obnerex.community.uri.withoutSlashS
import java.net.URI
import kotlinx.coroutines.flow.StateFlow

class DeepLinkManagerImpl internal constructor(
  private val currentCommunityUrl: StateFlow<URI?>,
  private val matchLocationManager: MatchLocationManager,
) : DeepLinkManager {
  /**
   * Returns null while no community URL is known. Otherwise it appends the record id to that URL
   * without its slashS part and resolves the result like a notification link.
   */
  override fun create(recordId: SfdcId): DeepLink.Location? {
    return currentCommunityUrl.value?.let { communityUri ->
      asNotificationLocation("${communityUri.withoutSlashS}$recordId")
    }
  }

  override fun createPageRef(pageRef: String, source: Source): DeepLink.PageRef {
    return DeepLink.PageRef(pageRef, source)
  }

  /**
   * Only null text yields null. Any other text becomes a Location, and text that does not match a
   * managed location is wrapped as External.
   */
  override fun create(text: String?, source: Source): DeepLink.Location? {
    return text?.let {
      val config = GlobalServices.authConfigUpdater.authConfig.value
      val location = matchLocationManager.matchLocation(text, config)

      if (location is Location2.Managed) {
        DeepLink.Location(location, source)
      } else if (location is Location2.Managed.Logout) {
        DeepLink.Location(location, source)
      } else {
        DeepLink.Location(Location2.Managed.External(data = text), source)
      }
    }
  }

  override fun parse(
    intent: Intent?
  ): DeepLink? {
    if (intent == null) return null
    // Intents other than VIEW or MAIN yield no deep link.
    if (intent.action != Intent.ACTION_VIEW && intent.action != Intent.ACTION_MAIN) return null

    val pageRef = intent.getStringExtra(PAGE_REFERENCE_EXTRA_KEY)
    // A missing source extra counts as Source.Unknown.
    val source = IntentCompat.from(intent)
      .getParcelableExtra("deepLinkSource", Source::class.java) ?: Source.Unknown
    val dataString = intent.dataString

    // Notification links skip text matching and give null when the URL cannot be made absolute.
    // For every source, data takes priority over a page reference.
    if (source == Source.Notification && !dataString.isNullOrEmpty()) {
      return asNotificationLocation(dataString)
    }

    return if (!dataString.isNullOrEmpty()) {
      create(text = dataString, source = source)
    } else if (pageRef != null) {
      DeepLink.PageRef(pageRef, source)
    } else {
      null
    }
  }

  /**
   * Yields null unless the text resolves to an absolute URL against currentCommunityUrl, and
   * always marks the result as coming from a notification.
   */
  private fun asNotificationLocation(text: String): DeepLink.Location? {
    val absoluteUrl = AbsoluteUrlResult.AbsoluteUrl.absoluteUrl(text, currentCommunityUrl) as? AbsoluteUrlResult.AbsoluteUrl
    return if (absoluteUrl == null) {
      null
    } else {
      DeepLink.Location(
        location = Location2.Managed.WithinApp(managedUrl = absoluteUrl),
        source = Source.Notification
      )
    }
  }
}
