/*
 * Helpers for URL text fields. One strips the scheme from an EditText when it loses focus. The
 * others switch a TextInputLayout end icon between a spinning progress indicator and a clear-text
 * button.
 */
@file:JvmName("UrlTextInputLayoutKt")

package com.obnerex.community.activity

import android.text.Editable
import android.util.TypedValue
import android.widget.EditText
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import com.google.android.material.textfield.TextInputLayout
import com.obnerex.community.R

/**
 * setOnFocusChangeListener replaces any focus listener set earlier on this EditText.
 */
internal fun EditText.removeSchemaOnLostFocus() {
    setOnFocusChangeListener { _, hasFocus ->
        if (!hasFocus) {
            this.removeSchema()
        }
    }
}

private fun EditText.removeSchema() = this.text.removeSchema().let { this }
private fun Editable.removeSchema(): Editable {
    val length = getSchemaLength(this.toString())
    return this.delete(0, length)
}

private fun getSchemaLength(str: String) = str.split("://", limit = 2)
    .let { if (it.size == 2) it.first().length + 3 else 0 }

/**
 * Passing false always sets the clear button, not whatever icon was there before.
 */
fun TextInputLayout.setSpinnerEnabled(isEnabled: Boolean) {
    if (isEnabled) {
        endIconMode = TextInputLayout.END_ICON_CUSTOM
        val drawable = CircularProgressDrawable(context)
        // The 11dp radius and 2dp stroke are turned into pixels for the current screen density.
        drawable.centerRadius = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 11f, resources.displayMetrics
        )
        drawable.strokeWidth = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 2f, resources.displayMetrics
        )
        drawable.setColorSchemeColors(ContextCompat.getColor(context, R.color.facadePrimary))
        // A new drawable is built on each call and must be started, or it shows a still arc.
        drawable.start()
        endIconDrawable = drawable
    } else {
        setEndIconClearButton()
    }
}

/**
 * Sets the TextInputLayout end icon to a clear edit text button
 */
internal fun TextInputLayout.setEndIconClearButton() {
    endIconMode = TextInputLayout.END_ICON_CUSTOM
    setEndIconDrawable(R.drawable.mtrl_ic_cancel)
    // With no attached EditText the click does nothing.
    setEndIconOnClickListener { editText?.text?.clear() }
}

fun TextInputLayout.clearEditText() = editText?.text?.clear()
