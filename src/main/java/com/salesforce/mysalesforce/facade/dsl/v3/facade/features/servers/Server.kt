/*
 * Describes one server entry bound from JSON, with a nullable name, a URL and two flags, ignoring
 * unknown fields.
 */
package com.salesforce.mysalesforce.facade.dsl.v3.facade.features.servers

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import java.io.Serializable
import java.net.URL

@JsonIgnoreProperties(ignoreUnknown = true)
data class Server constructor(
        val name: String?,
        val url: URL,
        val hasSlashS: Boolean,
        val isLWR: Boolean) : Serializable
