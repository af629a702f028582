/*
 * Serves a WebView request from the app's www/ asset folder when its path, minus the leading
 * slash, is on the BuildConfig.ASSETS_UNDER_WWW allow-list. respond first builds an Asset
 * describing the file, then wraps a stream over it in a WebResourceResponse. It returns null for
 * every other request.
 */
package com.obnerex.community.webview

import android.content.Context
import android.webkit.MimeTypeMap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import com.obnerex.community.BuildConfig
import java.io.InputStream
import kotlin.text.Charsets

/**
 * To keep our paths cleaner and relative paths consistent intercept, requests for assets under www/
 * and rewrite response as if they are under domain root.
 */
class BundledAssetRequestInterceptor(private val context: Context) : RequestInterceptor {

    override suspend fun respond(request: WebResourceRequest?): WebResourceResponse? {
        return asAssetResponse(request)
    }

    private fun asAssetResponse(request: WebResourceRequest?): WebResourceResponse? {
        return asAsset(request)?.let {
            WebResourceResponse(
                it.mimeType,
                it.encoding.toString(),
                inputStream(it)
            )
        }
    }

    private fun asAsset(request: WebResourceRequest?): Asset? {
        val url = request?.url
        // Turns /app.js into app.js, the form the allow-list is checked against.
        val path = url?.path?.removePrefix("/")
        return if (request != null &&
            path != null &&
            BuildConfig.ASSETS_UNDER_WWW.contains(path)
        ) {
            val assetPath = "www/$path"
            Asset(
                assetPath,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url.toString())),
                Charsets.UTF_8
            )
        } else {
            null
        }
    }

    private fun inputStream(asset: Asset): InputStream {
        // A new stream is opened for each response, and AssetManager throws IOException if the
        // listed file is absent from the assets.
        return context.assets.open(asset.path)
    }
}
