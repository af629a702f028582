package com.obnerex.community.webview

import android.view.View

/** A view that gets a loading overlay when wrapped by [wrapInLoadingView]. */
interface LoadingView {
    var loadingIndicator: View?
}
