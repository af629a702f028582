package com.obnerex.community.nimbus.location

import android.content.Context
import androidx.fragment.app.FragmentManager
import com.salesforce.nimbus.BindablePlugin
import com.salesforce.nimbus.instrumentation.NimbusAILTNLogger
import com.salesforce.nimbus.plugin.locationservice.LocationService

object LocationPluginBinder {

    fun getBindablePlugin(
        context: Context,
        fragmentManagerResolver: () -> FragmentManager,
        nimbusAILTNLogger: NimbusAILTNLogger
    ): BindablePlugin {
        // The resolver is passed unevaluated, so the service looks up a fragment manager only when
        // it needs one.
        return LocationService(context, fragmentManagerResolver, nimbusAILTNLogger)
    }
}
