/*
 * Builds a new BarcodeScannerPlugin from the given context and logger on each call and returns it
 * typed only as a BindablePlugin.
 */
package com.obnerex.community.nimbus.barcode

import android.content.Context
import com.salesforce.nimbus.BindablePlugin
import com.salesforce.nimbus.instrumentation.NimbusAILTNLogger
import com.salesforce.nimbus.plugin.barcodescanner.BarcodeScannerPlugin

object BarcodePluginBinder {

    fun getBindablePlugin(
        context: Context,
        nimbusAILTNLogger: NimbusAILTNLogger
    ): BindablePlugin {
        return BarcodeScannerPlugin(context, nimbusAILTNLogger)
    }
}
