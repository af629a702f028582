package com.obnerex.community.navigation

import android.media.AudioManager
import android.view.View
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.ailtn.AiltnSendLogsHandler
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.navigation.urlloader.LoadUrlMode
import com.obnerex.community.navigation.urlloader.LoadUrlResult
import com.obnerex.community.navigation.urlloader.OpenRecordResult
import com.obnerex.community.navigation.urlloader.UrlLoader2
import com.obnerex.community.navigation.urlloader.UrlLoader2Impl
import com.obnerex.community.scopes.AppScope
import com.obnerex.community.uri.uriOrNull
import com.obnerex.community.webview.CommunityCordovaWebView
import com.obnerex.community.webview.CommunityWebViewEngine
import com.obnerex.community.webview.CommunityWebViewEngineProvider
import com.obnerex.community.webview.CordovaWebViewEngine
import com.obnerex.community.webview.WebkitManager
import com.obnerex.community.webview.wrapInLoadingView
import java.net.URI
import java.util.Locale
import kotlinx.coroutines.withContext

/**
 * A `NavContext` is a complete navigation context.
 *
 * Holds onto references such as a webview root, cordova interface
 * and provides access to the logic that will handle url loading.
 */
class NavContext(
	var location: URI?,
	val activity: CommunitiesWebviewActivity,
	val webkitManager: WebkitManager,
	val ailtnSendLogsHandler: AiltnSendLogsHandler,
	markerScope: MarkerScope<GlobalMarker>
) : UrlLoader2, UrlLoaderAwaitLoadedCallback {

	private fun getCommunityEngine() =
		if (isCordova ) {
			CordovaWebViewEngine(
					activity,
					CommunityCordovaWebView(activity),
					ailtnSendLogsHandler,
					webkitManager
			).also { webViewEngine: CordovaWebViewEngine ->
				webViewEngine.getCordovaWebview()
			}
		} else {
			CommunityWebViewEngine(activity, ailtnSendLogsHandler, webkitManager).init()
		}

	// Must be initialized before the engine is created.
	private val isCordova = true

	/**
	 * Evaluated once during construction. If isCordova were declared below this line, it would
	 * still read false here and the non-Cordova engine would be built.
	 */
	val engine: CommunityWebViewEngineProvider = getCommunityEngine()

	/**
	 * A reference to the web view, cordova or otherwise,
	 * wrapped in a loading view.
	 */
	val rootView: Lazy<View> = lazy{
		// Built only when rootView is first read, after engine already exists.
		engine.webView.wrapInLoadingView()
	}

	/**
	 * Store the cordova web view and associate it to the
	 * navigation context for further recreation and reference:
	 */

	private val cordovaWebView = lazy {
		 if(isCordova){
			 val engine = engine as CordovaWebViewEngine
			 val volumeStream = engine.cordovaPreferences.getString("DefaultVolumeStream", "")
			 // Matched case-insensitively, so "Media" also routes the volume keys to the music
			 // stream. The empty default leaves the activity's volume stream unchanged.
			 if ("media" == volumeStream.lowercase(Locale.ROOT)) {
				 activity.volumeControlStream = AudioManager.STREAM_MUSIC
			 }
			 engine.communityCordovaWebView   //Never Null
		 } else {
			 engine.webView //Never Null
		 }

	}

	/**
	 * The Cordova engine's own interface, kept with the {@link NavContext} so permission results
	 * and saved state reach the interface the web view uses.
	 */
	val cordovaInterface = lazy {
		(engine as CordovaWebViewEngine).cordovaInterface
	}

	/**
	 * Forces the cordovaWebView lazy at construction, so the volume stream preference is applied
	 * to the activity right away. Initializers run in declaration order, so this must stay below
	 * engine.
	 */
	init {
		cordovaWebView.value
	}

	/**
	 * Generate a url loader instance that is pertinent to this one navigation context.
	 */
	private val webViewUrlLoader = lazy { NavContextWebViewUrlLoader(this) }

	/**
	 * Built on first use. location is read only then, so later assignments to location don't reach
	 * this loader. currentUrl is passed as a lambda and read afresh on each call.
	 */
	private val urlLoader2: Lazy<UrlLoader2Impl> = lazy {
		UrlLoader2Impl(
				{ currentUrl },
				this.location,
				GlobalServices.frontDoorManager,
				markerScope,
				webViewUrlLoader.value,
				engine.webviewClient,
				engine.internalBridgeJsInterface
		)
	}


	/**
	 * Retrieve the web view's current url so that it can
	 * be used by the url loader.
	 */
	val currentUrl: URI?
		get() = engine.webView.url?.uriOrNull()

	/**
	 * Generate a notifications refresh instance that is pertinent to this one navigation context.
	 */
	private val notificationsRefresher = lazy { NotificationsRefresher(this) }

	// region UrlLoader interface functions
	/**
	 * [loadUrl] runs in the AppScope's coroutine context.
	 * [openRecord] is delegated directly to [UrlLoader2Impl].
	 */
	override suspend fun loadUrl(mode: LoadUrlMode): LoadUrlResult = withContext(AppScope.coroutineContext) { urlLoader2.value.loadUrl(mode) }

	/**
	 * Unlike loadUrl, this runs in the caller's coroutine context.
	 */
	override suspend fun openRecord(pageRef: String, startPage: URI): OpenRecordResult = urlLoader2.value.openRecord(pageRef, startPage)

	override suspend fun reset() = urlLoader2.value.reset()

	suspend fun refreshNotifications() = notificationsRefresher.value.refresh()
	override suspend fun awaitBootstrapped(): String? = engine.internalBridgeJsInterface.awaitBootstrapped()

	override suspend fun awaitJSReady() = engine.internalBridgeJsInterface.awaitJSReady()
	// endregion
}
