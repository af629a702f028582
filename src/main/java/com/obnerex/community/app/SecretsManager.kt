/*
 * A read-only lookup of secret values by name with index syntax, where null means no value.
 */
package com.obnerex.community.app

interface SecretsManager {
  operator fun get(name: String): String?
}
