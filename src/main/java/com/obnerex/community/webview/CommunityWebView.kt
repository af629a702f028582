package com.obnerex.community.webview

import android.app.Activity
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import com.obnerex.community.javascript.JavascriptEvaluator
import com.obnerex.community.scopes.AppScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

class CommunityWebView(val activity: Activity) : WebView(activity), JavascriptEvaluator, CoroutineScope{
    private val scope = CoroutineScope(Dispatchers.IO)
    override var isDestroyed: Boolean = false
    override var loadingIndicator: View? = null
    override val coroutineContext: CoroutineContext get() = scope.coroutineContext

    //if loadingIndicator has been set, hide it on the app scope
    override fun hideLoadingIndicator(){
        // Runs on AppScope, not this view's own scope, so it still runs after that scope is
        // cancelled.
        AppScope.launch {
            loadingIndicator?.visibility = View.GONE
        }
    }

    //if loadingIndicator has been set, show it on the app scope
    override fun showLoadingIndicator(){
        AppScope.launch {
            loadingIndicator?.visibility = View.VISIBLE
        }
    }

    //the back key is not dispatched to the web view
    override fun dispatchKeyEvent(keyEvent: KeyEvent): Boolean{
        if(keyEvent.keyCode == android.view.KeyEvent.KEYCODE_BACK){
            // False reports the key as unhandled, leaving back navigation to the activity.
            return false
        }
        return super.dispatchKeyEvent(keyEvent)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancels every coroutine launched on this view once it leaves the window.
        cancel()
    }

    override fun destroy() {
        // Set before cancelling and destroying, so code that checks isDestroyed sees it even while
        // teardown is running.
        isDestroyed = true
        cancel()
        super.destroy()
    }
}
