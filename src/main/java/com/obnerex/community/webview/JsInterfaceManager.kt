/*
 * Connects a WebView to native code by building a list of device plugins, bound through the Nimbus
 * bridge, and a list of JavaScript interface objects, then exposing both on the engine's WebView.
 * Separately, it evaluates script files into that WebView. Both lists are fixed at construction
 * and share one analytics logger. injectInterfaces does the binding on the main thread, while
 * injectSources runs the scripts through the engine's evaluator.
 */
package com.obnerex.community.webview

import android.os.Build
import androidx.lifecycle.Lifecycle
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.ailtn.InternalBridgeJsInterface
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.bridge.BridgeJsInterface
import com.obnerex.community.data.Logger
import com.obnerex.community.interfaces.JsInterface
import com.obnerex.community.nimbus.ContactsPluginBinder
import com.obnerex.community.nimbus.barcode.BarcodePluginBinder
import com.obnerex.community.nimbus.calendar.CalendarPluginBinder
import com.obnerex.community.nimbus.location.LocationPluginBinder
import com.obnerex.community.scopes.AppScope
import com.salesforce.nimbus.BindablePlugin
import com.salesforce.nimbus.bridge.webview.bridge
import com.salesforce.nimbus.instrumentation.NimbusAILTNLogger
import com.salesforce.nimbus.plugin.appreviewservice.AppReviewService
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

class JsInterfaceManager(
    private val logger: Logger,
    private val activity: CommunitiesWebviewActivity,
    private val engine: CommunityWebViewEngineProvider,
    internalBridgeJsInterface: InternalBridgeJsInterface,
    bridgeJsInterface: BridgeJsInterface,
    promiseJsInterface: PromiseJsInterface,
    private val injectedJsPath: File
) {
    private var injectedDeferred: CompletableDeferred<Unit>? = null

    private val nimbusLoggerDelegate = NimbusAILTNLogger(
        activity,
        GlobalServices.userManager.retrieveAnalyticsManager()
    )

    /**
     * Built once per manager, and listOfNotNull drops any binder that returns null, so a plugin
     * that is not returned is simply left out of the bridge.
     */
    val pluginList: List<BindablePlugin> = listOfNotNull<BindablePlugin>(
        BarcodePluginBinder.getBindablePlugin(activity, nimbusLoggerDelegate),
        LocationPluginBinder.getBindablePlugin(
            activity,
            { activity.supportFragmentManager },
            nimbusLoggerDelegate
        ),
        ContactsPluginBinder.getBindablePlugin(
            activity,
            { activity.supportFragmentManager },
            nimbusLoggerDelegate
        ),
        CalendarPluginBinder.getBindablePlugin(
            activity,
            { activity.supportFragmentManager },
            nimbusLoggerDelegate
        ),
        AppReviewService(activity, nimbusLoggerDelegate)
    )

    private val interfaces = listOfNotNull<JsInterface>(
        internalBridgeJsInterface,
        bridgeJsInterface,
        promiseJsInterface
    )

    /**
     * Does nothing when the lifecycle check fails, so on Android 12+ a call made before the
     * activity is started binds no plugins and exposes no interfaces.
     */
    internal suspend fun injectInterfaces() {
        withContext(Dispatchers.Main) {
            // On Android 12+ interfaces are only injected while the hosting activity is at least started.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || activity.lifecycle.currentState >= Lifecycle.State.STARTED
            ) {
                val webView = engine.webView
                // Plugins are bound inside one bridge block before any interface is added, all
                // within the main-thread context.
                webView.bridge {
                    pluginList.forEach { bind(it) }
                }
                logger.i("Injecting JavaScript interfaces")
                // Each interface is added in its own AppScope coroutine under its own jsName, and
                // awaitAll suspends until every one finishes and rethrows the first failure.
                interfaces.map {
                    AppScope.async {
                        webView.addJavascriptInterface(
                            it,
                            it.jsName
                        )
                    }
                }.awaitAll()
            }
        }
    }

    /**
     * Evaluates nimbus.js before the injected file, so the injected script runs after it. This
     * method does not switch to the main dispatcher itself.
     */
    internal suspend fun injectSources() {
        val webView = engine.webView
        val jsEvaluator = engine.jsEvaluator
        jsEvaluator.evaluateJavaScript(webView, File("nimbus.js"))
        jsEvaluator.evaluateJavaScript(webView, injectedJsPath)
        injectedDeferred?.complete(Unit)
    }
}
