/*
 * Exposes a JavaScript-callable entry point that dispatches a named action with its JSON data and
 * answers with a Promise. Invalid JSON and unknown action names are logged and turned into
 * rejected promises. Parsed actions run inside promises that start a download, begin a login, or
 * open a URI natively.
 */
package com.obnerex.community.bridge

import android.webkit.JavascriptInterface
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.data.Logger
import com.obnerex.community.downloads.NativeDownloadManager
import com.obnerex.community.interfaces.JsInterface
import com.obnerex.community.uri.isSsoUrl
import com.salesforce.androidsdk.util.AuthConfigUtil

class BridgeJsInterface(
  private val logger: Logger,
  private val activity: CommunitiesWebviewActivity,
  private val promiseManager: BridgePromiseManager,
  private val actionDispatcher: ActionDispatcher,
  private val nativeDownloadManager: NativeDownloadManager,
) : JsInterface {

  /**
   * Set from the companion constant.
   */
  override val jsName = BRIDGE_NAME

  /**
   * Each of the three dispatch outcomes returns a Promise, so the page has something to await even
   * when its input is bad.
   */
  @JavascriptInterface
  fun invokeNative(actionName: String, actionData: String): Promise<*> = when (val result = actionDispatcher.dispatch(actionName, actionData)) {
    is ActionDispatcher.DispatchResult.Ok -> onActionOk(result.action)
    is ActionDispatcher.DispatchResult.InvalidJson -> {
      logger.e(message = "Promise rejected due to invalid JSON", error = result.error)
      promiseManager.reject(result.error)
    }
    ActionDispatcher.DispatchResult.InvalidAction -> {
      logger.e(message = "Promise rejected due to invalid action: $actionName")
      // The rejection message repeats the action name so the page can see which name was not
      // recognised.
      promiseManager.reject(Throwable("No action \"$actionName\" found."))
    }
  }

  /**
   * Handles actions once they have been successfully parsed and validated.
   *
   * Each action is run inside a [Promise] created by [promiseManager].
   */
  private fun onActionOk(action: Action) = when (action) {
    is Action.DownloadFile -> promiseManager.promise { nativeDownloadManager.enqueue(action.recordId, action.fieldId?.let(::getFieldType)) }
    is Action.NavigateToExternalUri -> if (isSsoUrl(action.uri.toString(), GlobalServices.authConfigUpdater.authConfig.value as AuthConfigUtil.MyDomainAuthConfig)) {
      // A URI recognised as SSO for the current My Domain auth config starts a login from this
      // activity instead of being opened.
      promiseManager.promise { GlobalServices.userManager.login(activity) }
    } else {
      // Any other URI is handed to the activity's native navigation manager.
      promiseManager.promise { activity.nativeNavigationManager.show(action.uri) }
    }
  }

  companion object {
    /**
     * Used as jsName for this interface.
     */
    private const val BRIDGE_NAME = "_NativeBridge"
  }
}
