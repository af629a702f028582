/*
 * Opens a managed URL in a bare WebView activity whose settings and title come from a view model.
 * The launcher passes the URL as a string extra. onCreate builds the WebView, applies the policy
 * and the title as the view model publishes them, and reports page start, page finish and
 * navigation state back to the view model. Back presses use that stored canGoBack to step back
 * through the web history before leaving the activity.
 */
package com.obnerex.community.sharedcookie

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.obnerex.community.uri.Location2

/**
 * The key of the intent extra, used by both the launcher and onCreate, so they must share this
 * constant.
 */
private const val EXTRA_URL = "sharedCookieUrl"

/** Opens [sharedCookie] in the in-app browser that shares the community's cookies. */
fun Activity.startSharedCookieActivity(sharedCookie: Location2.Managed.SharedCookie) {
    startActivity(Intent(this, SharedCookieActivity::class.java).putExtra(EXTRA_URL, sharedCookie.managedUrl.value.toString()))
}

/** A web view over the app's cookie store, so the community session carries over. */
class SharedCookieActivity : AppCompatActivity() {
    private val viewModel: SharedCookieViewModel by viewModels()
    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        setContentView(webView)
        // The settings are applied each time the policy changes, including its first value once
        // the activity is started. Cookie acceptance goes through the shared CookieManager, for
        // this WebView only.
        viewModel.webViewPolicy.observe(this) { policy ->
            with(webView.settings) {
                javaScriptEnabled = policy.javaScriptEnabled
                setSupportMultipleWindows(policy.supportMultipleWindows)
                allowFileAccess = policy.allowFileAccess
                domStorageEnabled = policy.domStorageEnabled
                cacheMode = policy.cacheMode
            }
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, policy.acceptThirdPartyCookies)
        }
        viewModel.title.observe(this) { title = it }
        webView.webViewClient = object : WebViewClient() {
            // Every page start reports a load state, and its url may be null.
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) = viewModel.setStateLoad(url)

            override fun onPageFinished(view: WebView, url: String?) {
                viewModel.setStateSuccess(url, view.title)
                // canGoBack and canGoForward are refreshed only when a page finishes;
                // onBackPressed reads the stored canGoBack.
                viewModel.canGoBack.value = view.canGoBack()
                viewModel.canGoForward.value = view.canGoForward()
            }
        }
        // Without the extra nothing is loaded and the view stays blank.
        intent.getStringExtra(EXTRA_URL)?.let(webView::loadUrl)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // A null or false canGoBack falls back to the default back behaviour, which closes the
        // activity.
        if (viewModel.canGoBack.value == true) webView.goBack() else super.onBackPressed()
    }
}
