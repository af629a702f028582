/*
 * Jackson models for per-site Marketing Cloud setups: Firebase ids, push app credentials and
 * optional location support.
 */
package com.salesforce.mysalesforce.facade.dsl.v3.facade.features

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import java.net.URL
import java.util.UUID

/** Marketing Cloud configurations, each under the key of the site it belongs to. */
@JsonIgnoreProperties(ignoreUnknown = true)
data class MarketingCloudItems(val items: List<Item>) {
    @JsonIgnoreProperties(ignoreUnknown = true)
    data class Item(val key: String, val value: MarketingCloud)
}

/**
 * firebase and pushApp have no defaults, so with the Kotlin module a configuration missing either
 * one fails to parse.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class MarketingCloud(
    val delayRegistrationUntilContactKeyIsSet: Boolean? = null,
    val firebase: Firebase,
    val pushApp: PushApp,
    val location: Location? = null
) {
    @JsonIgnoreProperties(ignoreUnknown = true)
    data class Firebase(val applicationId: String, val projectId: String, val senderId: String)

    /**
     * Jackson builds appId from UUID text and serverUrl from URL text, so a malformed value fails
     * the whole parse.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    data class PushApp(val appId: UUID, val accessToken: String, val serverUrl: URL, val mid: String)

    @JsonIgnoreProperties(ignoreUnknown = true)
    data class Location(val enabled: Boolean)
}
