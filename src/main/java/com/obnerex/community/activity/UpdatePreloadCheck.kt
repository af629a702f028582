/*
 * Passes a preload check update to the host activity's view model.
 */
package com.obnerex.community.activity

internal suspend fun updatePreloadCheck(host: CommunitiesWebviewActivity) {
    host.viewModel.updatePreloadCheck()
}
