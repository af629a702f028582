/*
 * Creates a NavContext for a requested URI, building it on the main dispatcher and supplying the
 * activity, webkit manager, log-sending handler and marker scope given to this creator's
 * constructor.
 */
package com.obnerex.community.navigation

import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.ailtn.AiltnSendLogsHandler
import com.obnerex.community.ailtn.NetworkConnectivity
import com.obnerex.community.data.Logger
import com.obnerex.community.downloads.NativeDownloadManager
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.service.CommunityUserManager
import com.obnerex.community.webview.WebkitManager
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NativeNavigationNavContextCreator(
    private val activity: CommunitiesWebviewActivity,
    private val logger: Logger,
    private val webkitManager: WebkitManager,
    private val userManager: CommunityUserManager,
    private val networkConnectivity: NetworkConnectivity,
    private val ailtnSendLogsHandler: AiltnSendLogsHandler,
    private val nativeDownloadManager: NativeDownloadManager,
    private val markerScope: MarkerScope<GlobalMarker>,
) : NavContextCreator {
    /**
     * withContext(Dispatchers.Main) moves construction onto the main thread whatever dispatcher
     * the caller runs on, and suspends the caller until the context is built.
     */
    override suspend fun create(location: URI): NavContext = withContext(Dispatchers.Main) {
        // Each call builds a new NavContext that shares the same injected instances.
        NavContext(location, activity, webkitManager, ailtnSendLogsHandler, markerScope)
    }
}
