/*
 * The Jackson model of the facade JSON; unknown keys are skipped at this level and in Public.
 */
package com.salesforce.mysalesforce.facade.dsl

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.salesforce.mysalesforce.facade.dsl.v3.facade.Features

/**
 * The build's facade: its features, its build type (null for a publisher build) and its public name.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class AndroidFacade3(
    val features: Features,
    val buildType: String?,
    @JsonProperty("public") val `public`: Public
) {
    @JsonIgnoreProperties(ignoreUnknown = true)
    data class Public(val name: String)
}
