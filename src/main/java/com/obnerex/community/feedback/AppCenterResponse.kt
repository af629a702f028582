/*
 * Serializable holder for a single status string read from a response.
 */
package com.obnerex.community.feedback

import kotlinx.serialization.Serializable

@Serializable
data class AppCenterResponse(val status: String)
