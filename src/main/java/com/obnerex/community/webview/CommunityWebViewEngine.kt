/*
 * Builds the WebView stack for a community page: one CommunityWebView, a promise manager and three
 * JavaScript interfaces bound to it, a JsInterfaceManager that injects them from
 * bridge-interface.js, and the view and chrome clients. Property initialisers run top to bottom,
 * so each object is created only after everything it takes as an argument. After construction,
 * init must be called: it configures the view with both clients, then starts interface injection
 * on the activity's coroutine scope and returns this engine.
 */
package com.obnerex.community.webview

import android.view.View

import com.obnerex.community.R
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.ailtn.AiltnSendLogsHandler
import com.obnerex.community.ailtn.InternalBridgeJsInterface
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.bridge.ActionDispatcher
import com.obnerex.community.bridge.BridgeJsInterface
import com.obnerex.community.bridge.BridgePromiseManager
import com.obnerex.community.managers.CommunityFileChooserManager
import com.obnerex.community.scopes.AppScope
import com.obnerex.community.service.PlayPubLoggerService
import com.obnerex.community.uri.urlloader.AuthRequiredCallback

import java.io.File

import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * ailtnSendLogsHandler is not stored as a property; only internalBridgeJsInterface uses it.
 */
class CommunityWebViewEngine(
  val activity: CommunitiesWebviewActivity,
  ailtnSendLogsHandler: AiltnSendLogsHandler,
  val webkitManager: WebkitManager
) : CommunityWebViewEngineProvider {

  /**
   * Declared first because jsEvaluator returns this field and the interfaces below read it during
   * construction; moved lower, they would receive an uninitialised view.
   */
  override val webView: CommunityWebView = CommunityWebView(activity)

  /**
   * The path is relative and goes only to jsInterfaceManager.
   */
  private val injectedJSPath = File("bridge-interface.js")
  /**
   * jsEvaluator is a getter that returns webView, so using it here works even though it is
   * declared lower; both arguments are the same view.
   */
  override val bridgePromiseManager: BridgePromiseManager = BridgePromiseManager(
    activity,
    this.webView,
    jsEvaluator
  )

  override val bridgeJsInterface: BridgeJsInterface =
      BridgeJsInterface(
          PlayPubLoggerService.logger,
          activity,
          bridgePromiseManager,
          ActionDispatcher,
          GlobalServices.nativeDownloadManager
      )
  override val internalBridgeJsInterface: InternalBridgeJsInterface =
      InternalBridgeJsInterface(
          PlayPubLoggerService.logger,
          GlobalServices.networkConnectivity,
          ailtnSendLogsHandler,
          GlobalServices.userManager,
          activity,
          GlobalServices.markerScope,
      )
  override val promiseJsInterface: PromiseJsInterface = PromiseJsInterface(
    jsEvaluator,
    webView,
    activity
  )

  /**
   * Receives this engine before construction finishes: webViewClient and _webChromeClient are not
   * yet set when this initialiser runs.
   */
  override val jsInterfaceManager: JsInterfaceManager = JsInterfaceManager(
    PlayPubLoggerService.logger,
    activity,
    this,
    internalBridgeJsInterface,
    bridgeJsInterface,
    promiseJsInterface,
    injectedJSPath
  )

  override val jsEvaluator: CommunityWebView
    get() = webView

  override val rootView: View
    get() = webView

  /**
   * Exposes the private webViewClient under its AuthRequiredCallback type.
   */
  override val webviewClient: AuthRequiredCallback
    get() = webViewClient

  // Created on first access
  override val webChromeClient: CommunityWebChromeClient
    get() {
      // The first read builds the client, along with a file chooser manager named after the
      // sanitized app name; every later read returns that same object.
      if (!::_webChromeClient.isInitialized) {
        _webChromeClient = CommunityWebChromeClient(
          activity,
          activity.permissionManager,
          PlayPubLoggerService.logger,
          CommunityFileChooserManager(activity, activity.getString(R.string.sanitized_app_name))
        )
      }
      return _webChromeClient
    }

  private lateinit var _webChromeClient: CommunityWebChromeClient

  /**
   * Declared after jsInterfaceManager because it takes that manager as an argument.
   */
  private val webViewClient =
      CommunityWebViewClient(
          activity,
          GlobalServices.userManager,
          jsInterfaceManager,
          GlobalServices.markerScope
      )

  fun init(): CommunityWebViewEngineProvider {
    // Blocks the calling thread until setup finishes on AppScope's context.
    runBlocking(AppScope.coroutineContext) {
      // The client set up here is the one the webChromeClient property returns, so file chooser
      // results reach the instance that started the chooser.
      setup(
          webView,
          webChromeClient,
          webViewClient,
          webkitManager
      )
      // Launched in the activity's scope rather than runBlocking's, so runBlocking does not wait
      // for it and init can return before injection completes.
      activity.launch {
        jsInterfaceManager.injectInterfaces()
      }
    }

    return this
  }
}
