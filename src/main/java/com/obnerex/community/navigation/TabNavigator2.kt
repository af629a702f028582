package com.obnerex.community.navigation

import android.view.View
import android.webkit.WebView

internal fun WebView.hide() {
  // GONE rather than INVISIBLE, so the hidden WebView takes no layout space.
  visibility = View.GONE
}

internal fun WebView.show() {
  visibility = View.VISIBLE
}
