/*
 * Builds the WebView engine that hosts the community site in Cordova and wires the
 * native-to-JavaScript bridge into it. At construction it parses the Cordova config and creates
 * the Cordova interface, the promise manager and the three JavaScript interface objects, then
 * hands them all to a JsInterfaceManager. getCordovaWebview wraps the engine in a
 * CordovaWebViewImpl and initializes it, and Cordova's init in turn calls this engine's init. That
 * init creates the page and chrome clients, applies them through setup, and then injects the
 * bridge interfaces from a coroutine. The two client getters create their client on first access,
 * so they also work before init runs.
 */
package com.obnerex.community.webview

import android.view.View
import android.webkit.WebView

import com.obnerex.community.R
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.ailtn.AiltnSendLogsHandler
import com.obnerex.community.ailtn.InternalBridgeJsInterface
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.bridge.ActionDispatcher
import com.obnerex.community.bridge.BridgeJsInterface
import com.obnerex.community.bridge.BridgePromiseManager
import com.obnerex.community.javascript.JavascriptEvaluator
import com.obnerex.community.managers.CommunityFileChooserManager
import com.obnerex.community.service.PlayPubLoggerService
import com.obnerex.community.uri.urlloader.AuthRequiredCallback
import com.salesforce.androidsdk.phonegap.ui.SalesforceWebViewEngine

import java.io.File

import kotlinx.coroutines.launch

import org.apache.cordova.ConfigXmlParser
import org.apache.cordova.CordovaInterface
import org.apache.cordova.CordovaInterfaceImpl
import org.apache.cordova.CordovaPreferences
import org.apache.cordova.CordovaResourceApi
import org.apache.cordova.CordovaWebView
import org.apache.cordova.CordovaWebViewImpl
import org.apache.cordova.NativeToJsMessageQueue
import org.apache.cordova.PluginEntry
import org.apache.cordova.PluginManager

class CordovaWebViewEngine(
    val activity: CommunitiesWebviewActivity,
    private val cordovaWebView: CommunityCordovaWebView,
    ailtnSendLogsHandler: AiltnSendLogsHandler,
    val webkitManager: WebkitManager
):
    SalesforceWebViewEngine(cordovaWebView),
    CommunityWebViewEngineProvider
{
    // The inherited getCordovaWebView() returns the parent CordovaWebView, so the engine's own view is exposed under another name
    val communityCordovaWebView: CommunityCordovaWebView
        get() = cordovaWebView
    // Assigned in the init block and used later by getCordovaWebview, both to initialize the
    // Cordova view and to report its plugin manager.
    val cordovaInterface: CordovaInterfaceImpl
    override lateinit var bridgePromiseManager: BridgePromiseManager
    override lateinit var bridgeJsInterface: BridgeJsInterface
    override lateinit var internalBridgeJsInterface: InternalBridgeJsInterface
    override lateinit var promiseJsInterface: PromiseJsInterface
    override lateinit var jsInterfaceManager: JsInterfaceManager
    // The relative path is handed to JsInterfaceManager unchanged.
    private val injectedJSPath = File("bridge-interface.js")
    // The parse runs while the object is being built, so the two properties below already read the
    // parsed preferences and plugin entries. If they were declared above this parser they would
    // read it before parse had run.
    private val configXmlParser = ConfigXmlParser().apply {
        parse(activity)
    }
    val cordovaPreferences: CordovaPreferences = configXmlParser.preferences
    val cordovaPluginEntries: ArrayList<PluginEntry> = configXmlParser.pluginEntries
    // Set either in init or lazily by the client getters below, whichever comes first.
    private lateinit var _webChromeClient: CordovaWebChromeClient
    private lateinit var _webViewClient: CommunityCordovaWebViewClient
    // Read once at construction through the webView getter, so the underlying view must already be
    // a WebView by then.
    override val rootView: View = webView

    // The order is required: the promise manager must exist before BridgeJsInterface takes it, and
    // every interface must exist before JsInterfaceManager receives them.
    init {
        cordovaInterface = CordovaInterfaceImpl(activity)
        bridgePromiseManager = BridgePromiseManager(activity, webView, jsEvaluator)
        bridgeJsInterface = BridgeJsInterface(
            PlayPubLoggerService.logger,
            activity,
            bridgePromiseManager,
            ActionDispatcher,
            GlobalServices.nativeDownloadManager
        )

        internalBridgeJsInterface = InternalBridgeJsInterface(
            PlayPubLoggerService.logger,
            GlobalServices.networkConnectivity,
            ailtnSendLogsHandler,
            GlobalServices.userManager,
            activity,
            GlobalServices.markerScope
        )

        promiseJsInterface = PromiseJsInterface(
            jsEvaluator,
            webView,
            activity
        )

        jsInterfaceManager = JsInterfaceManager(
            PlayPubLoggerService.logger,
            activity,
            this,
            internalBridgeJsInterface,
            bridgeJsInterface,
            promiseJsInterface,
            injectedJSPath
        )
    }

    // Each call wraps this engine in a new CordovaWebViewImpl. onCordovaInit runs after init so
    // that the view's plugin manager has been created.
    fun getCordovaWebview(): CordovaWebViewImpl {
        return CordovaWebViewImpl(this).also { webview ->
            if(!webview.isInitialized) {
                webview.init(cordovaInterface, cordovaPluginEntries, cordovaPreferences)
            }
            cordovaInterface.onCordovaInit(webview.pluginManager)
        }
    }

    override fun init(
        parentWebView: CordovaWebView,
        cordova: CordovaInterface,
        client: org.apache.cordova.CordovaWebViewEngine.Client,
        resourceApi: CordovaResourceApi,
        pluginManager: PluginManager,
        nativeToJsMessageQueue: NativeToJsMessageQueue
    ) {
        super.init(
            parentWebView,
            cordova,
            client,
            resourceApi,
            pluginManager,
            nativeToJsMessageQueue
        )

        // Both clients are rebuilt here, replacing any that a getter created earlier, before they
        // are passed to setup.
        _webViewClient = cordovaWebViewClient(activity)
        _webChromeClient = CordovaWebChromeClient(
            activity,
            activity.permissionManager,
            PlayPubLoggerService.logger,
            CommunityFileChooserManager(activity, activity.getString(R.string.sanitized_app_name)),
            this
        )

        setup(
            cordovaWebView,
            _webChromeClient,
            _webViewClient,
            webkitManager
        )

        // Injection runs in the activity's coroutine scope after setup, so init returns without
        // waiting for it.
        activity.launch {
            jsInterfaceManager.injectInterfaces()
        }
    }

    // Creates the client on demand if it is requested before init has run.
    override val webviewClient: AuthRequiredCallback get() {
        if(::_webViewClient.isInitialized.not()) {
            _webViewClient = cordovaWebViewClient(activity)
        }

        return _webViewClient
    }

    override val webChromeClient: FileChooserProvider get() {
        if (!::_webChromeClient.isInitialized) {
            _webChromeClient = CordovaWebChromeClient(
                activity,
                activity.permissionManager,
                PlayPubLoggerService.logger,
                CommunityFileChooserManager(activity, activity.getString(R.string.sanitized_app_name)),
                this
            )
        }

        return _webChromeClient
    }

    private fun cordovaWebViewClient(
        activity: CommunitiesWebviewActivity
    ): CommunityCordovaWebViewClient {
        return CommunityCordovaWebViewClient(
            this,
            activity,
            GlobalServices.userManager,
            GlobalServices.requestInterceptor,
            jsInterfaceManager,
            GlobalServices.markerScope
        )
    }

    override val webView: WebView
        get() = view as WebView

    // The same view serves as the evaluator. The cast throws if the view is not a
    // CommunityCordovaWebView.
    override val jsEvaluator: JavascriptEvaluator get() {
        return webView as CommunityCordovaWebView
    }
}
