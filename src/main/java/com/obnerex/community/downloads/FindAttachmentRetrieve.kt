/*
 * Fetches one record by id with a retrieve request and decodes the response stream into attachment
 * file values.
 */
package com.obnerex.community.downloads

import com.obnerex.community.app.mapper
import com.obnerex.community.service.CallWithNetworkRequest
import com.obnerex.community.sfdcid.SfdcId
import kotlinx.serialization.json.decodeFromStream

/**
 * Returns null when the response has no data; the id's string form is used as the request path.
 */
private suspend fun DownloadRequestProcessorImpl.findAttachmentRetrieve(
    callWithNetworkRequest: CallWithNetworkRequest,
    objectType: String,
    id: SfdcId,
    fields: Array<String>
) =
    callWithNetworkRequest.sendSyncForStream(
        retrieveRequest(objectType = objectType, path = id.toString(), fields = *fields)
    )
        .data?.let { mapper.decodeFromStream<DownloadRequestProcessorImpl.FileValues.AttachmentFileValues>(it) }
