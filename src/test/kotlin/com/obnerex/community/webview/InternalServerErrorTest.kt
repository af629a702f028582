/*
 * Exercises InternalServerErrorManager on a CommunityCordovaWebView. onHttpError records the
 * response's type and status, and onDomReady then decides whether the page is a server error. A
 * 500 HTML response followed by page text that holds an Error ID counts as one. In that case
 * InternalServerErrorAlert is shown and its buttons are checked.
 */
package com.obnerex.community.webview

import android.app.Dialog
import android.os.Looper
import android.view.View
import com.obnerex.community.R
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.app.GlobalServices
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class InternalServerErrorTest {
    /**
     * get() without setup(), so no lifecycle callbacks run on the activity.
     */
    private val activity = Robolectric.buildActivity(CommunitiesWebviewActivity::class.java).get()
    private val webView = CommunityCordovaWebView(activity)
    private val manager = InternalServerErrorManager(activity, GlobalServices.markerScope)

    @Test
    fun serverErrorPageWithAnErrorIdShowsTheAlert() {
        // Recorded before onDomReady, whose check depends on it.
        manager.onHttpError("text/html", 500)
        // Started unconfined, so it runs until it waits on the script's answer.
        val isError = CoroutineScope(Dispatchers.Unconfined).async { manager.onDomReady(webView) }
        shadowOf(Looper.getMainLooper()).idle()
        // The page text the client reads from the DOM.
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("\"Sorry. Error ID: 1873-4421 (-1509)\"")
        shadowOf(Looper.getMainLooper()).idle()
        // The bounded wait makes a missing answer fail the test instead of hanging it.
        assertTrue(runBlocking { withTimeout(5000) { isError.await() } })

        InternalServerErrorAlert(activity).showAlertOnError()
        // The alert is marked on the instrumentation scope before it is built on the main thread.
        var alert: Dialog? = null
        // Polls up to 500 times, 10 ms apart, since the dialog appears only after main-thread
        // work.
        for (i in 1..500) {
            shadowOf(Looper.getMainLooper()).idle()
            alert = ShadowDialog.getLatestDialog()
            if (alert != null) break
            Thread.sleep(10)
        }
        assertTrue(alert!!.isShowing)
        // For this error the alert offers logging out and hides reload.
        assertEquals(View.VISIBLE, alert.findViewById<View>(R.id.ise_alert_logout_button)!!.visibility)
        assertEquals(View.GONE, alert.findViewById<View>(R.id.ise_alert_reload_button)!!.visibility)
    }

    @Test
    fun otherErrorsAndPagesAreNoServerError() = runBlocking {
        // Nothing answers a script here, so these calls return false without reading the page:
        // with no error recorded, after a 404, and after a 500 that is not HTML.
        assertFalse(manager.onDomReady(webView))
        manager.onHttpError("text/html", 404)
        assertFalse(manager.onDomReady(webView))
        manager.onHttpError("application/json", 500)
        assertFalse(manager.onDomReady(webView))
    }
}
