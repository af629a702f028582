package com.obnerex.community.downloads

import com.obnerex.community.sfdcid.SfdcId
import kotlinx.coroutines.flow.Flow

/**
 * Downloader for downloading media and files to the device.
 */
public interface NativeDownloadManager {
    /**
     * Whether the user should log back in.
     */
    public val shouldPromptForLogin: Flow<Boolean>

    /**
     * State indicating a download to the device has started.
     */
    public val hasDownloadStarted: Flow<Boolean>

    /**
     * Enqueue a file to download to the device using the native download manager.
     *
     * @param id of the media or file to download
     * @param fieldType for which this media or file belongs to
     * @return true if successfully enqueued
     */
    public suspend fun enqueue(id: SfdcId, fieldType: String?): Boolean
}
