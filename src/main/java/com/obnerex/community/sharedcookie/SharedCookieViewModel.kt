/*
 * Holds the shared-cookie screen's state as LiveData: setStateLoad and setStateSuccess post new
 * states, and title and location are derived from each Success state and fall back to null for any
 * other state.
 */
package com.obnerex.community.sharedcookie

import android.webkit.WebSettings
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import java.net.URI

class SharedCookieViewModel : ViewModel() {
    private val _state = MutableLiveData<SharedCookieState>()
    val state: LiveData<SharedCookieState>
        get() = _state

    val title = Transformations.map(_state) { state ->
        when (state) {
            is SharedCookieState.Success -> state.title
            else -> null
        }
    }
    /**
     * Keeps only the URI authority (host plus any port) of a Success location; runCatching turns a
     * malformed or null location into null.
     */
    val location = Transformations.map(state) {state ->
        when (state) {
            is SharedCookieState.Success ->
                runCatching { URI(state.location).authority }.getOrNull()
            else -> null
        }
    }

    val canGoBack = MutableLiveData<Boolean>(false)
    val canGoForward = MutableLiveData<Boolean>(false)

    /**
     * Starts with LOAD_NO_CACHE, so the WebView loads from the network without using its cache.
     */
    val webViewPolicy = MutableLiveData(WebViewPolicy(true, false, false, true, WebSettings.LOAD_NO_CACHE, true))

    fun setStateLoad(url: String?) {
        // Null or blank URLs are dropped, so no Load state is posted for them.
        url?.takeUnless { it.isNullOrBlank() }?.let {
            _state.postValue(SharedCookieState.Load(it))
        }
    }

    fun setStateSuccess(location: String?, title: String?) {
        _state.postValue(SharedCookieState.Success(location, title))
    }
}
