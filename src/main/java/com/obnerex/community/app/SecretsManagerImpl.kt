/*
 * Looks up secret values by name from a JSON file in the app's assets, which is read once on first
 * lookup.
 */
package com.obnerex.community.app

import android.content.Context
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.decodeFromStream

class SecretsManagerImpl(
  context: Context,
  secretsPath: String = "secrets.json"
) : SecretsManager {

  @OptIn(ExperimentalSerializationApi::class)
  private val listedSecrets: ListedSecrets by lazy {
    // Runs on first access only, so a missing or unreadable asset throws from that first get call
    // instead of from the constructor.
    mapper.decodeFromStream<ListedSecrets>(context.assets.open(secretsPath))
  }

  /**
   * A linear scan: if names repeat, the earliest entry wins, and an unknown name gives null.
   */
  override fun get(name: String): String? = listedSecrets.secrets.firstOrNull {
    it.name == name
  }?.secret
}
