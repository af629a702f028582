package com.obnerex.community.push

import com.obnerex.community.sfdcid.SfdcId
import kotlinx.serialization.Serializable

/**
 * A community push notification: what it shows and the record or page it opens.
 */
@Serializable
data class Payload(
    val title: String,
    val body: String,
    val sourceId: SfdcId,
    val sourceObjectName: String,
    val targetPageRef: String? = null,
    val targetPageUrl: String? = null,
)
