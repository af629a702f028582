/*
 * Builds a CordovaWebViewEngine on a Robolectric CommunitiesWebviewActivity and inspects the
 * shadow web view it sets up: the client, the JavaScript interfaces, the Cordova plugins and the
 * Nimbus plugin list. The promise test starts an eval, waits for the engine's script, answers that
 * script's callback and then calls _NativePromise as the page would. Between steps it polls the
 * main looper with idleUntil.
 */
package com.obnerex.community.webview

import android.os.Looper
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.ailtn.AiltnSendLogsHandler
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.sdk.CommunityOAuthPlugin
import com.salesforce.nimbus.bridge.webview.WebViewBridge
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class CordovaWebViewEngineTest {
    private val activity = Robolectric.buildActivity(CommunitiesWebviewActivity::class.java).setup().get()
    private val engine = CordovaWebViewEngine(
        activity, CommunityCordovaWebView(activity),
        AiltnSendLogsHandler(GlobalServices.logger, activity, GlobalServices.communityEventStoreManager), WebkitManager()
    )
    private val cordova = engine.getCordovaWebview()
    /**
     * Draining the main looper here runs the work the engine posted while it was being built,
     * before any test reads the page.
     */
    private val page = shadowOf(engine.webView).also { shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun pageGetsTheBridgeInterfacesAndCordovaItsPlugins() {
        assertTrue(page.webViewClient is CommunityCordovaWebViewClient)
        listOf("_NativeBridge", "_NativeInternalBridge", "_NativePromise").forEach { assertNotNull(it, page.getJavascriptInterface(it)) }
        // The oauth service name resolves to the community's own OAuth plugin.
        assertTrue(cordova.pluginManager.getPlugin("com.salesforce.oauth") is CommunityOAuthPlugin)
        assertTrue(cordova.pluginManager.shouldAllowNavigation("http://localhost:8765/community/s/"))
        // The page plugins; the contacts and calendar binders give none.
        val plugins = JSONObject((page.getJavascriptInterface("_nimbus") as WebViewBridge).plugins())
        assertEquals(setOf("barcodeScanner", "locationService", "appReviewService"), plugins.keys().asSequence().toSet())
    }

    @Test
    fun pagePromiseResolvesThroughNativePromise() {
        // Unconfined starts eval in this thread, so the script is sent before the poll below
        // begins.
        val result = CoroutineScope(Dispatchers.Unconfined).async { engine.promiseJsInterface.eval("Promise.resolve(7)") }
        // 1 is the id the engine gives this first promise; the poll waits for the script that
        // wires its result to _NativePromise.
        idleUntil { page.lastEvaluatedJavascript?.contains("_NativePromise.resolveJson(1,") == true }
        // Answers that script's evaluation as the page would.
        page.lastEvaluatedJavascriptCallback.onReceiveValue("{}")
        // What the page calls when the promise settles: JSON.stringify(7).
        (page.getJavascriptInterface("_NativePromise") as PromiseJsInterface).resolveJson(1, "7")
        idleUntil { result.isCompleted }
        // The JSON text 7 comes back parsed as the number 7.
        assertEquals(7, (result.getCompleted() as PromiseResult.Resolved).json)
    }

    private fun idleUntil(done: () -> Boolean) {
        // At most 500 rounds with 10 ms sleeps, about five seconds plus idling, before the test
        // fails.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }
}
