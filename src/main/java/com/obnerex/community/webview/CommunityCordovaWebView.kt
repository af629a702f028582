/*
 * A Salesforce Cordova web view that also acts as a coroutine scope on the IO dispatcher. The
 * scope is cancelled when the view is detached and again on destroy, and destroy marks isDestroyed
 * before tearing down the parent.
 */
package com.obnerex.community.webview

import android.app.Activity
import android.view.KeyEvent
import android.view.View
import com.obnerex.community.javascript.JavascriptEvaluator
import com.salesforce.androidsdk.phonegap.ui.SalesforceWebView
import com.salesforce.androidsdk.phonegap.ui.SalesforceWebViewEngine
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel

class CommunityCordovaWebView(val activity: Activity) :
    SalesforceWebView(activity), JavascriptEvaluator, CoroutineScope {

    /**
     * Coroutines launched here run off the main thread and must switch back before touching the
     * view.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    override var loadingIndicator: View? = null

    override var isDestroyed: Boolean = false

    override fun dispatchKeyEvent(keyEvent: KeyEvent): Boolean {
        // Disabling since we are not handling back navigation
        return if (KeyEvent.KEYCODE_BACK == keyEvent.keyCode) {
            // Returning false leaves the back key unconsumed, so it propagates to the hosting
            // activity.
            false
        } else super.dispatchKeyEvent(keyEvent)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Once cancelled, the scope stays cancelled, so a view reattached later can no longer
        // launch coroutines in it.
        cancel()
    }

    override fun destroy() {
        // Set first so that code checking isDestroyed sees it before the parent destroy runs.
        isDestroyed = true
        cancel()
        super.destroy()
    }

    /**
     * Intentionally a no-op: no web view client is set from the parent engine here.
     */
    override fun setWebViewClient(parentEngine: SalesforceWebViewEngine?) { }
}
