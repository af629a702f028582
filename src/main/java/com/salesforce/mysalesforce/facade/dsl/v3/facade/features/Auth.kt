/*
 * Jackson models for small feature switches of the facade; a key absent from the JSON takes the
 * default given here.
 */
package com.salesforce.mysalesforce.facade.dsl.v3.facade.features

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * A null value means the facade did not set native browser authentication.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class Auth(val enableNativeBrowserAuthentication: Boolean? = null)

/**
 * On unless the JSON says otherwise.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class Ailtn(val enabled: Boolean = true)

/**
 * Off unless the JSON says otherwise.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class Push(val enabled: Boolean = false)

/**
 * A null appCenter means the block is absent from the JSON.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class Crashes(val appCenter: AppCenter? = null) {
    @JsonIgnoreProperties(ignoreUnknown = true)
    data class AppCenter(val appSecret: String, val owner: String, val name: String, val logUrl: String? = null)
}

@JsonIgnoreProperties(ignoreUnknown = true)
data class DeepLinkPatterns(val patterns: List<String> = emptyList())

@JsonIgnoreProperties(ignoreUnknown = true)
data class AllowListSubdomains(val patterns: List<String> = emptyList())

@JsonIgnoreProperties(ignoreUnknown = true)
data class UrlManagement(val defaultLocation: UrlDefaultLocation? = null)

/**
 * Jackson maps enum constants by name, so under its defaults a value other than WithinApp or
 * ExternalBrowser fails the parse.
 */
enum class UrlDefaultLocation { WithinApp, ExternalBrowser }

data class PermissionRationaleKeyValue(val key: String, val value: String)
