package com.salesforce.mysalesforce.facade.dsl.v3.facade.features.branding

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.salesforce.mysalesforce.facade.dsl.v3.Color

/** The brand colours of the native navigation bar. */
@JsonIgnoreProperties(ignoreUnknown = true)
data class Branding(
    val barTintColor: Color? = null,
    val iconTintColor: Color? = null,
    val textColor: Color? = null
)
