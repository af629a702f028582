/*
 * Supplies data-binding adapters so layout XML attributes can set a toolbar's navigation click, a
 * RecyclerView adapter, and HTML, link, state-dependent or partly colored text on a TextView. Each
 * adapter runs whenever its bound expressions change and writes straight to the view. With the
 * default requireAll setting, an adapter that lists several attributes runs only when the layout
 * sets all of them.
 */
package com.obnerex.community.feedbackui.ui

import android.text.Html
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.databinding.BindingAdapter
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar

@BindingAdapter("onNavigationClick")
fun MaterialToolbar.setOnNavigationClick(callback: () -> Unit) {
    this.setNavigationOnClickListener {
        callback()
    }
}

@BindingAdapter("htmlText")
fun TextView.setHtmlText(text: String) {
    this.text = Html.fromHtml(text)
}

@Suppress("DEPRECATION")
@BindingAdapter(
    "isFeedbackSending",
    "feedbackSendingText",
    "feedbackNotSendingText"
)
fun TextView.setFeedbackSendingText(
    isFeedbackSending: Boolean,
    feedbackSendingText: String,
    feedbackNotSendingText: String
) {
    text = if (isFeedbackSending) feedbackSendingText else feedbackNotSendingText
}

@BindingAdapter("adapter")
fun <V : RecyclerView.ViewHolder> RecyclerView.setAdapter2(adapter: RecyclerView.Adapter<V>) {
    setAdapter(adapter)
}

@BindingAdapter(
    "anchorText",
    "link"
)
fun TextView.setClickableHtmlText(anchorText: String, link: String?) {
    isClickable = true
    // Without LinkMovementMethod the URLSpan made below would render but ignore taps.
    movementMethod = LinkMovementMethod.getInstance()
    text = Html.fromHtml("<a href=$link>$anchorText")
}

@BindingAdapter(
    "fullSpannableText",
    "textToColor",
    "bgColorToApply",
    "fgColorToApply"
)
fun TextView.setColoredSpannableText(
    fullSpannableText: String,
    textToColor: String,
    @ColorInt bgColor: Int,
    @ColorInt fgColor: Int
) {
    val sb = SpannableString(fullSpannableText)

    // Only the first occurrence is colored. For example, "a b a" with textToColor "a" gets spans
    // over 0 to 1 only. A missing substring leaves the text plain.
    val startIndex: Int = fullSpannableText.indexOf(textToColor)
    if (startIndex >= 0) {
        // With EXCLUSIVE_EXCLUSIVE, text inserted at either edge of the span later is not colored.
        sb.setSpan(BackgroundColorSpan(bgColor), startIndex, startIndex + textToColor.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        sb.setSpan(ForegroundColorSpan(fgColor), startIndex, startIndex + textToColor.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    text = sb
}
