/*
 * Holds the one scanner activity last registered through setActivity; reading activity before any
 * registration throws, since the field is lateinit.
 */
package com.salesforce.nimbus.plugin.barcodescanner

/** The scanner activity that is showing, for the plugin to resume or end its scan. */
object BarcodeScannerActivityInstance {
    private lateinit var instance: BarcodeScannerActivity

    val activity: BarcodeScannerActivity get() = instance

    fun setActivity(activity: BarcodeScannerActivity) {
        instance = activity
    }
}
