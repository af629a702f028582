/*
 * Turns navigation branding into Android drawing objects. Colours decoded through ColorSerializer
 * may be null, and buildColorSelector then falls back to the app's native_nav colour resources.
 * There are state lists for checked items and for pressed backgrounds. Base64 icons are decoded on
 * Dispatchers.Default, and an icon is set on a recycled holder only while that holder still
 * belongs to the same adapter.
 */
package com.obnerex.community.navigation

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.util.Base64
import com.obnerex.community.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable

/**
 * The colours of the native navigation; a colour left out keeps the app's own.
 */
@Serializable
data class NavBranding(
    @Serializable(with = ColorSerializer::class) val barTintColor: Int? = null,
    @Serializable(with = ColorSerializer::class) val iconTintColor: Int? = null,
    @Serializable(with = ColorSerializer::class) val iconTintColorUnselected: Int? = null,
    @Serializable(with = ColorSerializer::class) val textColor: Int? = null,
    @Serializable(with = ColorSerializer::class) val textColorUnselected: Int? = null,
)

/** The "More" tab has the menu id -2. */
fun isMoreTab(item: android.view.MenuItem) = item.itemId == -2

/**
 * A colour list for checked and unchecked navigation items.
 */
fun Context.buildColorSelector(selected: Int?, unselected: Int?) = ColorStateList(
    arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
    intArrayOf(selected ?: getColor(R.color.native_nav_selected), unselected ?: getColor(R.color.native_nav_unselected))
)

/**
 * [color], greyed while pressed.
 */
fun buildBackgroundColorSelector(color: Int) = StateListDrawable().apply {
    // Order matters: the first matching state wins and the empty set matches everything, so
    // pressed must come first, as checked does in buildColorSelector.
    addState(intArrayOf(android.R.attr.state_pressed), ColorDrawable(Color.LTGRAY))
    addState(intArrayOf(), ColorDrawable(color))
}

/**
 * Decodes a base64 image (optionally a data url) into a drawable; null when it is no image.
 */
suspend fun String.toDrawable(context: Context): Drawable? = withContext(Dispatchers.Default) {
    // substringAfter returns the whole string when "base64," is missing, so plain base64 and data
    // URLs both decode; text that is not valid base64 throws here instead of returning null.
    val bytes = Base64.decode(substringAfter("base64,"), Base64.DEFAULT)
    // decodeByteArray gives null for bytes that are not an image, and that null is the result.
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let { BitmapDrawable(context.resources, it) }
}

/**
 * Shows the icon [payload] unless the holder was rebound to another adapter meanwhile.
 */
suspend fun NavUiLoaderPresenter.NavMoreItemAdapter.NavMoreItemViewHolder.loadMoreItemIcon(
    payload: String,
    adapter: NavUiLoaderPresenter.NavMoreItemAdapter,
) {
    val drawable = payload.toDrawable(itemView.context)
    // Identity check: if the holder was rebound to another adapter during the decode, its view is
    // left untouched.
    if (bindingAdapter === adapter) iconImageView.setImageDrawable(drawable)
}
