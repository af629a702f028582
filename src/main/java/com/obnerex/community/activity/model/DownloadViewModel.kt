/*
 * Exposes the native download manager's login-prompt and download-started flows as LiveData for
 * the UI.
 */
package com.obnerex.community.activity.model

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import com.obnerex.community.app.GlobalServices

class DownloadViewModel : ViewModel() {
    /**
     * asLiveData collects only while observers are active.
     */
    val shouldPromptForLogin: LiveData<Boolean> = GlobalServices.nativeDownloadManager.shouldPromptForLogin
        .asLiveData()

    val hasDownloadStarted: LiveData<Boolean> = GlobalServices.nativeDownloadManager.hasDownloadStarted
        .asLiveData()
}
