/*
 * Data binding adapters that map layout attributes onto views and onto the url test field. The
 * testUrl attribute is bound two-way: setTestUrl pushes the bound value into the field,
 * setTestUrlAttr registers a listener that fires when the field changes, and getTestUrl then reads
 * the value back. Because setTestUrl skips a value equal to the current one, writing back a value
 * that just came from the field does not start an endless update loop.
 */
package com.obnerex.community.activity.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.databinding.BindingAdapter
import androidx.databinding.InverseBindingAdapter
import androidx.databinding.InverseBindingListener
import com.google.android.material.textfield.TextInputLayout
import com.obnerex.community.R
import com.obnerex.community.activity.TestUrlResult
import com.obnerex.community.activity.UrlTextInputLayout
import com.obnerex.community.activity.clearEditText
import com.obnerex.community.activity.setSpinnerEnabled
import com.obnerex.community.webview.WebkitManager

@BindingAdapter("android:visibility")
fun View.setVisibility(value: Boolean) {
    // False uses GONE rather than INVISIBLE, so a hidden view also gives up its space in the
    // layout.
    visibility = if (value) {
        View.VISIBLE
    } else {
        View.GONE
    }
}

@BindingAdapter("fadeVisibility")
fun View.setFadeVisibility(shouldShow: Boolean) {
    // Stops a fade still in progress, so two opposite fades never run on the view at the same
    // time.
    animate().cancel()
    if (shouldShow) {
        visibility = View.VISIBLE
        // Starting from fully transparent makes the fade-in run from 0 to 1 even when the view was
        // already visible.
        alpha = 0.0f
        animate().alpha(1.0f).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                alpha = 1.0f
            }
        })
    } else {
        animate().alpha(0.0f).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // Full alpha is restored once the view is GONE, so a later plain visibility change
                // shows it opaque instead of transparent.
                alpha = 1.0f
                visibility = View.GONE
            }
        })
    }
}

@BindingAdapter("invalidWebkitVersion")
fun TextView.setInvalidWebKitVersion(version: WebkitManager.Version.Invalid?) {
    version?.let {
        // A null inner version is shown as "0"; a null Invalid leaves the current text as it is.
        text = context.getString(R.string.webkit_version, it.minVersion, it.version ?: "0")
    }
}

@BindingAdapter("android:layout_marginBottom")
fun View.setBottomMarginForFab(dimen: Float) {
    // The cast throws unless the parent is a CoordinatorLayout. The margin arrives in pixels and
    // is truncated, so 16.8 becomes 16. Assigning layoutParams again makes the view lay itself out
    // with the new margin.
    val params = layoutParams as CoordinatorLayout.LayoutParams
    params.bottomMargin = dimen.toInt()
    layoutParams = params
}

/**
 * Calls [TextInputLayout.setError] with a null check
 */
@BindingAdapter("errorMessage")
fun TextInputLayout.setErrorMessage(message: String?) {
    if (message == null) {
        // A null message clears the text field as well as the error.
        clearEditText()
        error = null
    } else {
        error = message
    }
}

/**
 * Loads [url] into this [WebView]
 */
@BindingAdapter("loadUrl")
fun WebView.loadUrl(url: String?) {
    url?.let {
        loadUrl(it)
    }
}

/**
 * Sets [value] as the current test url
 */
@BindingAdapter("testUrl")
fun UrlTextInputLayout.setTestUrl(value: String?) {
    // Skipping an equal value stops the change that getTestUrl writes back from being set on the
    // field again.
    if (value != testUrl) {
        testUrl = value
    }
}

/**
 * Sets the test url attr listener
 */
@BindingAdapter("testUrlAttrChanged")
fun UrlTextInputLayout.setTestUrlAttr(testUrlAttrChanged: InverseBindingListener) {
    // Each time the field reports a new test url, data binding is told to read it back through
    // getTestUrl.
    onTestUrlChanged {
        testUrlAttrChanged.onChange()
    }
}

/**
 * Get the current test url
 */
@InverseBindingAdapter(attribute = "testUrl", event = "testUrlAttrChanged")
fun UrlTextInputLayout.getTestUrl(): String? {
    return testUrl
}

/**
 * Sets the result of a manual url test
 */
@BindingAdapter("testUrlResult")
fun UrlTextInputLayout.setTestUrlResult(value: TestUrlResult?) {
    value?.let {
        setTestUrlResult(it)
    }
}

/**
 * Shows/hides the spinner based on [value]
 */
@BindingAdapter("enableSpinner")
fun UrlTextInputLayout.setEnableSpinner(value: Boolean) {
    // Turning the spinner on or off also clears any error being shown.
    error = null
    setSpinnerEnabled(value)
}

/**
 * Sets [resId] as the start compound drawable id for this [TextView]
 */
@BindingAdapter("startIcon")
fun TextView.setStartIcon(resId: Int) {
    // The other three sides are passed as 0, which removes any top, end or bottom drawable.
    setCompoundDrawablesRelativeWithIntrinsicBounds(resId, 0, 0, 0)
}
