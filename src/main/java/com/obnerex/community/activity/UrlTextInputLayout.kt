/*
 * Extends TextInputLayout for the sandbox switcher's URL field. testUrl reads and writes the inner
 * edit text, and onTestUrlChanged registers a listener for each text change. setTestUrlResult
 * turns the outcome of a test into the field's error message, and null clears it.
 */
package com.obnerex.community.activity

import android.content.Context
import android.util.AttributeSet
import androidx.core.widget.doAfterTextChanged
import com.google.android.material.textfield.TextInputLayout
import com.obnerex.community.R
import com.obnerex.community.faultcheck.TestConnectionResult

/**
 * The custom URL field of the sandbox switcher: its text is the URL to test, and the result of a
 * test is shown as its error.
 */
class UrlTextInputLayout(context: Context, attrs: AttributeSet?) : TextInputLayout(context, attrs) {

    /**
     * The getter gives null when the layout has no edit text; the setter then throws, because of
     * the !!.
     */
    var testUrl: String?
        get() = editText?.text?.toString()
        set(value) = editText!!.setText(value)

    /**
     * The edit text is a child from the layout XML, so it exists only once inflation has finished,
     * not in the constructor.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        editText?.removeSchemaOnLostFocus()
        setEndIconClearButton()
    }

    fun onTestUrlChanged(listener: () -> Unit) {
        // Each call adds another watcher; none is ever removed.
        editText?.doAfterTextChanged { listener() }
    }

    fun setTestUrlResult(result: TestUrlResult) {
        // Example: RegexValidationUnsuccessful with isSlashSSwitchChecked true shows
        // sandbox_switch_error_slash_s. A failed connection other than the two certificate errors
        // shows sandbox_switch_error_connection.
        error = when (result) {
            TestUrlResult.Error.Invalid -> context.getString(R.string.sandbox_switch_error_invalid)
            TestUrlResult.Error.Empty -> context.getString(R.string.sandbox_switch_error_empty)
            is TestUrlResult.Error.RegexValidationUnsuccessful -> context.getString(
                if (result.isSlashSSwitchChecked) R.string.sandbox_switch_error_slash_s else R.string.sandbox_switch_error_no_slash_s
            )
            is TestUrlResult.Error.TestConnectionFailed -> context.getString(
                when (result.testConnectionError) {
                    TestConnectionResult.Error.CertificateChainIncomplete -> R.string.playground_validation_error_cert_chain
                    TestConnectionResult.Error.CertificateInvalid -> R.string.playground_validation_error_cert_invalid
                    else -> R.string.sandbox_switch_error_connection
                }
            )
            is TestUrlResult.RegexValidationSuccessful, is TestUrlResult.Success -> null
        }
    }
}
