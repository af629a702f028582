/*
 * Offers a plugin factory that ignores its context, resolver and logger and always returns null.
 */
package com.obnerex.community.nimbus.calendar

import android.content.Context
import androidx.fragment.app.FragmentManager

object CalendarPluginBinder {

    fun getBindablePlugin(
        context: Context,
        fragmentManagerResolver: () -> FragmentManager?,
        nimbusAILTNLogger: Any
    ): Nothing? {
        return null
    }
}
