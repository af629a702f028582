/*
 * Supplies the helpers the main-screen tests share: a server rule on the fixed port, a WebView
 * shadow that records loads and scripts, and a looper pump with a timeout. startMainScreen waits
 * for the first page to carry the internal bridge, bootstraps it, and waits for the splash to be
 * dismissed. views and mainScreen flatten the view tree into what is shown, for use in assertions.
 */
package com.obnerex.community.activity

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.TextView
import com.obnerex.community.activity.model.Experience
import com.obnerex.community.ailtn.InternalBridgeJsInterface
import com.obnerex.community.app.GlobalServices
import com.sun.net.httpserver.HttpServer
import communityserver.CommunityServer
import java.time.Duration
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.RealObject
import org.robolectric.fakes.RoboWebSettings
import org.robolectric.shadows.ShadowWebView

/** The stand-in community server on the facade's port for a test class; one already listening there is used as it is. */
class FacadePortServer : ExternalResource() {
    private var server: HttpServer? = null

    override fun before() {
        // When starting fails, for instance because the port is taken, runCatching swallows the
        // exception and server stays null. after then stops nothing.
        server = runCatching { CommunityServer.start(8765, "stubs/communityserver/community.properties") }.getOrNull()
    }

    override fun after() {
        server?.stop(0)
    }
}

/** Whether the signed-in user's notification [notificationId] is marked read on the server. */
fun notificationIsRead(notificationId: String) = runBlocking {
    val client = GlobalServices.userManager.getRestClient()
    val request = Request.Builder().url("${client.clientInfo!!.instanceUrlAsString}/services/data/v58.0/connect/notifications/$notificationId")
    // Reads the whole body and looks for the read flag as text, so spacing in the JSON affects the
    // result.
    client.okHttpClient.newCall(request.build()).execute().use { it.body!!.string() }.contains("\"read\":true")
}

/** Forgets earlier tests' web views and scripts and reports a Chrome version, as a device's WebView does (the main screen checks it). */
fun resetWebViews() {
    // These lists live in the shadow's companion and outlive each test, so they must be cleared
    // first.
    RecordingWebView.loaded.clear()
    RecordingWebView.evaluated.clear()
    RoboWebSettings.setDefaultUserAgentOverride("Mozilla/5.0 (Linux; Android 15) Chrome/120.0.0.0 Mobile")
}

/** Records the web views that load a page, the scripts they run and web content debugging; every page loads successfully, as a reachable one would. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    @RealObject
    lateinit var webView: WebView

    @Implementation
    override fun loadUrl(url: String) {
        // Fires the client's success callbacks before loading, then records the web view, so a
        // view is added once per load.
        performSuccessfulPageLoadClientCallbacks()
        super.loadUrl(url)
        loaded += webView
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        evaluated += script
    }

    companion object {
        /**
         * Web views in load order, repeats included.
         */
        val loaded = mutableListOf<WebView>()
        val evaluated = mutableListOf<String>()
        /** The last process-wide setting of web content debugging. */
        var debugging: Boolean? = null

        @Suppress("ACCIDENTAL_OVERRIDE")
        @Implementation
        @JvmStatic
        fun setWebContentsDebuggingEnabled(enabled: Boolean) {
            debugging = enabled
        }
    }
}

/** Runs the main looper, its clock moved on by [step] each time, until [value] gives something, for at most [timeoutMs]. */
fun <T : Any> pumpUntil(timeoutMs: Long = 20_000, step: Duration = Duration.ZERO, value: () -> T?): T {
    // The deadline is checked after value, so value always gets at least one try, even with a zero
    // timeout.
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // With the default zero step, only tasks already due run; a longer step moves the looper's
        // clock on so that delayed work runs.
        shadowOf(Looper.getMainLooper()).idleFor(step)
        value()?.let { return it }
        check(System.currentTimeMillis() < end) { "Timed out" }
        Thread.sleep(20)
    }
}

/**
 * Null until the page's web view has had the bridge added.
 */
fun internalBridge(webView: WebView) = shadowOf(webView).getJavascriptInterface("_NativeInternalBridge") as InternalBridgeJsInterface?

/** Starts the main screen and lets its first page, the one whose URL [isFirst], load and bootstrap with [navigationJson]. */
fun startMainScreen(
    navigationJson: String? = null,
    controller: ActivityController<CommunitiesWebviewActivity> = Robolectric.buildActivity(CommunitiesWebviewActivity::class.java),
    isFirst: (String) -> Boolean,
): Pair<CommunitiesWebviewActivity, WebView> {
    val activity = controller.setup().get()
    // The first page counts only once it has the bridge, because bootstrapping goes through it.
    val first = pumpUntil { RecordingWebView.loaded.firstOrNull { shadowOf(it).lastLoadedUrl?.let(isFirst) == true && internalBridge(it) != null } }
    internalBridge(first)!!.webAppBootstrapDone(navigationJson)
    // Returns only after the view model reports the splash as dismissed.
    pumpUntil { activity.viewModel.experience.value.takeIf { it == Experience.SplashDismissed } }
    return activity to first
}

/** Each view with whether it is shown (it and all its parents visible). */
fun views(view: View, shown: Boolean = true): List<Pair<View, Boolean>> {
    // A view is shown only if it and every parent are VISIBLE. For example, a visible child of a
    // GONE group is paired with false.
    val isShown = shown && view.visibility == View.VISIBLE
    val children = (view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it), isShown) } }
    return listOf(view to isShown) + children.orEmpty()
}

/** The URLs its web views loaded (shown or behind the splash), then the texts shown. */
fun mainScreen(activity: CommunitiesWebviewActivity): List<String> = RecordingWebView.loaded.map { "web view: ${shadowOf(it).lastLoadedUrl}" } +
    views(activity.window.decorView).mapNotNull { (view, shown) ->
        (view as? TextView)?.text?.takeIf { shown && it.isNotBlank() }?.let { "text: $it" }
    }
