/*
 * Exposes a plugin factory that ignores every argument and always returns null, so callers receive
 * no plugin.
 */
package com.obnerex.community.nimbus

import android.content.Context
import androidx.fragment.app.FragmentManager

object ContactsPluginBinder {

    fun getBindablePlugin(
        context: Context,
        fragmentManagerResolver: () -> FragmentManager?,
        nimbusAILTNLogger: Any
    ): Nothing? {
        return null
    }
}
