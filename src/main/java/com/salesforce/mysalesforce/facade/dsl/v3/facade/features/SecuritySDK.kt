/*
 * Binds security SDK settings from JSON, an enabled flag plus a key, ignoring unknown fields.
 */
package com.salesforce.mysalesforce.facade.dsl.v3.facade.features

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import java.io.Serializable

@JsonIgnoreProperties(ignoreUnknown = true)
data class SecuritySDK constructor(
        val enabled: Boolean,
        val lookoutKey: String): Serializable
