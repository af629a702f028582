/*
 * Builds a retrieve request for one record's fields, sends it with sendSyncForStream, and decodes
 * the response body with mapper into the reified type T.
 */
package com.obnerex.community.downloads

import com.obnerex.community.app.mapper
import com.obnerex.community.service.CallWithNetworkRequest
import com.obnerex.community.sfdcid.SfdcId
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.decodeFromStream

internal suspend inline fun <reified T : Any> CallWithNetworkRequest.retrieve(
    impl: DownloadRequestProcessorImpl,
    objectType: String,
    id: SfdcId,
    vararg fields: String,
): T? = coroutineScope {
    val request = impl.retrieveRequest(objectType, id.toString(), *fields)
    val result = sendSyncForStream(request)

    // A response with no data returns null rather than throwing, so callers must handle a missing
    // result.
    val stream = result.data ?: return@coroutineScope null

    mapper.decodeFromStream<T>(stream)
}
