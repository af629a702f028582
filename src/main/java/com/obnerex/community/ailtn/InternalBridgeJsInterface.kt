/*
 * Exposes to the web page, under the JavaScript name `_NativeInternalBridge`, the callbacks
 * through which the page reports its loading progress and its AILTN upload results. Two state
 * flows track loading: one for bootstrap and one for the full page load. Each starts at Waiting
 * and is set to Done by a page callback. Native code suspends on them through awaitBootstrapped
 * and awaitJSReady, and reset puts both back to Waiting so the next load can be awaited.
 * deviceAttributes gives the page a JSON string of analytics attributes, native load time and
 * connection type.
 */
package com.obnerex.community.ailtn

import android.webkit.JavascriptInterface
import com.obnerex.community.ailtn.NetworkConnectivity.Connection
import com.obnerex.community.data.Logger
import com.obnerex.community.interfaces.JsInterface
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.marker.setEventAttributes
import com.obnerex.community.model.User
import com.obnerex.community.navigation.UrlLoaderCallback
import com.obnerex.community.scopes.BackgroundScope
import com.obnerex.community.service.UserManager
import com.salesforce.androidsdk.analytics.SalesforceAnalyticsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.json.JSONObject

class InternalBridgeJsInterface(
    val logger: Logger,
    private val networkConnectivity: NetworkConnectivity,
    private val ailtnSendLogsHandler: AiltnSendLogsHandler,
    internal val userManager: UserManager,
    private val scope: CoroutineScope,
    markerScope: MarkerScope<GlobalMarker>
) : JsInterface, UrlLoaderCallback, MarkerScope<GlobalMarker> by markerScope {

    /**
     * Carries the navigation JSON the page passed at bootstrap; awaitBootstrapped suspends until
     * this holds Done.
     */
    val webAppBootstrap = MutableStateFlow<WebAppLoadingResult>(WebAppLoadingResult.Waiting)

    val webAppPageLoad = MutableStateFlow<WebAppLoadingResult>(WebAppLoadingResult.Waiting)

    /**
     * Sent to the page as nativeLoadTime by deviceAttributes; stays -1 until something assigns it.
     */
    internal var nativeLoadTime = -1L

    override val jsName: String = "_NativeInternalBridge"

    @JavascriptInterface
    fun deviceAttributes(): String {
        var deviceAttributes = try {
            // Guests and a missing user get an empty object, so only logged-in users expose
            // analytics attributes; a thrown error also falls back to empty, so nativeLoadTime and
            // connectionType are still added.
            when (userManager.user) {
                is User.Guest, null -> JSONObject()
                is User.LoggedIn -> {
                    SalesforceAnalyticsManager.getDeviceAppAttributes()?.toJson() ?: run {
                        logger.w("deviceAttributes: No device attributes found")
                        JSONObject()
                    }
                }
            }
        } catch (t: Throwable) {
            logger.e("deviceAttributes: Could not get device attributes", t)
            JSONObject()
        }

        deviceAttributes = deviceAttributes.put("nativeLoadTime", nativeLoadTime)

        val connectionType = when (networkConnectivity.connection) {
            Connection.Unknown -> "Unknown"
            Connection.NoConnection -> "No connection"
            Connection.WiFi -> "Wifi"
            Connection.Cellular -> "Cellular"
            Connection.Ethernet -> "Ethernet"
        }

        deviceAttributes = deviceAttributes.put("connectionType", connectionType)

        return deviceAttributes.toString()
    }

    @JavascriptInterface
    fun webAppBootstrapDone(nativeNavigationJson: String?) {
        BackgroundScope.launch {
            webAppBootstrap.emit(WebAppLoadingResult.Done(nativeNavigationJson))
        }

        logger.i("The site has been bootstrapped. The JS framework has been initialized but not all functionality may be ready to use (webAppBootstrapDone)")

        // Ends the cold-start marker once the page reports bootstrap, attaching attributes built
        // from the current user.
        scope.launch {
            end(GlobalMarker.AppColdStart) {
                setEventAttributes(buildEventAttr(userManager))
            }
        }
    }

    @JavascriptInterface
    fun webAppPageLoadDone(isReadyToReceiveAILTNCall: Boolean) {
        BackgroundScope.launch {
            logger.i("The site has been loaded. All functionality should be available (webAppPageLoadDone)")

            // tryEmit on a state flow always succeeds, so awaitJSReady is released before the
            // AILTN payload is sent below.
            webAppPageLoad.tryEmit(WebAppLoadingResult.Done(null))

            // The page says whether it can take AILTN calls; the payload is sent only when it
            // passes true.
            if (isReadyToReceiveAILTNCall) {
                webAppReadyToReceiveAILTN()
            }
        }
    }

    private suspend fun webAppReadyToReceiveAILTN() {
        logger.i("This site is using AILTN and the event payload will be sent (webAppPageLoadDone)")

        ailtnSendLogsHandler.sendEventPayload()
    }

    @JavascriptInterface
    fun ailtnUploadComplete(txnId: String?) {
        logger.i("The AILTN event upload has completed")

        ailtnSendLogsHandler.handlePayloadResponse(txnId)
    }

    @JavascriptInterface
    fun ailtnUploadFailed(error: String?) {
        logger.e("Error uploading AILTN events: ${error ?: "Unknown"}")

        // Passes null, the same value a completed upload without a transaction id would pass.
        ailtnSendLogsHandler.handlePayloadResponse(null)
    }

    override suspend fun reset() {
        // Both flows return to Waiting, so later awaits suspend until the next load reports Done.
        webAppBootstrap.tryEmit(WebAppLoadingResult.Waiting)
        webAppPageLoad.tryEmit(WebAppLoadingResult.Waiting)
    }

    /**
     * A state flow replays its current value, so a Done set before this call returns at once; the
     * cast holds because the predicate accepts only Done.
     */
    override suspend fun awaitBootstrapped(): String? = webAppBootstrap.first {
        it is WebAppLoadingResult.Done
    }.let {
        (it as WebAppLoadingResult.Done).nativeNavigationJson
    }

    override suspend fun awaitJSReady() {
        webAppPageLoad.first { it is WebAppLoadingResult.Done }
    }
}
