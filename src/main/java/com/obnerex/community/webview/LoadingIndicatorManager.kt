package com.obnerex.community.webview

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.obnerex.community.R

/**
 * Wraps this view in a full-size FrameLayout. When the view is a [LoadingView], a loading overlay
 * is inflated with the given visibility and added on top of it.
 */
fun View.wrapInLoadingView(initialVisibility: Int = View.GONE): FrameLayout {
    val container = FrameLayout(context)
    container.layoutParams = FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT
    )

    container.addView(this)

    // For any other view, the container holds only this view and no overlay.
    if (this is LoadingView) {
        this.loadingIndicator = LayoutInflater
            .from(context)
            .inflate(R.layout.webview_loading_overlay, null)
            .apply { visibility = initialVisibility }

        // Added after the wrapped view, so the overlay draws on top of it.
        container.addView(this.loadingIndicator)
    }

    return container
}
