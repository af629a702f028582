/*
 * Declares how a record id and an optional field type resolve to a download. findFile suspends and
 * gives Unsupported for ids it cannot handle, Error with the failure, or Downloadable with where
 * and how to fetch the data.
 */
package com.obnerex.community.downloads

import com.obnerex.community.sfdcid.SfdcId
import java.net.URI

/**
 * Looks up the file behind a record, so that it can be downloaded.
 */
interface DownloadRequestProcessor {
    suspend fun findFile(id: SfdcId, fieldType: String?): FindDownloadableResult
}

sealed class FindDownloadableResult {
    class Unsupported(val id: SfdcId) : FindDownloadableResult()
    class Error(val reason: Throwable) : FindDownloadableResult()

    /**
     * @property restRequired true when the data is only served through the REST API
     */
    class Downloadable(
        val restRequired: Boolean,
        val dataURI: URI,
        val fileExtension: String,
        val name: String
    ) : FindDownloadableResult()
}
