/*
 * Shows a long toast on the application context. The resource overload resolves the text first,
 * then calls the string overload.
 */
package com.obnerex.community.app

import android.widget.Toast
import androidx.annotation.StringRes
import com.obnerex.community.scopes.AppScope
import kotlinx.coroutines.launch

/**
 * Shows a long toast from any thread: it is posted to the main thread.
 */
fun toast(message: String) {
    AppScope.launch { Toast.makeText(GlobalServices.application, message, Toast.LENGTH_LONG).show() }
}

fun toast(@StringRes message: Int) = toast(GlobalServices.application.getString(message))
