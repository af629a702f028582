/*
 * Serializable holder into which kotlinx.serialization reads a list of Secret entries.
 */
package com.obnerex.community.app

import kotlinx.serialization.Serializable

@Serializable internal data class ListedSecrets(
        val secrets: List<Secret>,
)
