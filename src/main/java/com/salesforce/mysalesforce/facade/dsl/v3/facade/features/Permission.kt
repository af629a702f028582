/*
 * Describes one permission setting bound from JSON, with an enabled flag and its rationale
 * entries.
 */
package com.salesforce.mysalesforce.facade.dsl.v3.facade.features

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Unknown JSON fields are ignored, and null fields are left out when written.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
data class Permission constructor(
        val enabled: Boolean,
        @JsonProperty("usageDescription") val rationale: List<PermissionRationaleKeyValue>)
