/*
 * A WebView that acts as a JavascriptEvaluator and a coroutine scope, running its coroutines on
 * the IO dispatcher and cancelling them when detached from the window or destroyed.
 */
package com.obnerex.community.webview

import android.app.Activity
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import com.obnerex.community.javascript.JavascriptEvaluator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlin.coroutines.CoroutineContext

class CommunityWebView(val activity: Activity) : WebView(activity), JavascriptEvaluator, CoroutineScope{
    private val scope = CoroutineScope(Dispatchers.IO)
    override var isDestroyed: Boolean = false
    override var loadingIndicator: View? = null
    /**
     * Launches share the private scope's Job, which CoroutineScope creates, so cancel() stops them
     * all.
     */
    override val coroutineContext: CoroutineContext get() = scope.coroutineContext

    //the back key is not dispatched to the web view
    override fun dispatchKeyEvent(keyEvent: KeyEvent): Boolean{
        if(keyEvent.keyCode == KeyEvent.KEYCODE_BACK){
            // Returning false reports the key as unhandled, leaving it to other handlers.
            return false
        }
        return super.dispatchKeyEvent(keyEvent)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // A cancelled Job stays cancelled, so coroutines launched after reattaching will not run.
        cancel()
    }

    override fun destroy() {
        isDestroyed = true
        cancel()
        super.destroy()
    }
}
