/*
 * Holds barcode scanner settings that both kotlinx.serialization and Java serialization can
 * handle, with any option left unset staying null.
 */
package com.salesforce.nimbus.plugin.barcodescanner

import kotlinx.serialization.Serializable

@Serializable
data class BarcodeScannerOptions(
    val barcodeTypes: MutableList<String> = ArrayList(),
    val instructionText: String? = null,
    val successText: String? = null,
    val showSuccessCheckMark: Boolean? = null,
    val vibrateOnSuccess: Boolean? = null,
    val scannerSize: ScannerSize? = null,
    val cameraFacing: CameraFacing? = null,
    val backgroundViewHTML: String? = null,
    val presentWithAnimation: Boolean? = null,
    val manualConfirmation: Boolean? = null,
    val previewBarcodeData: Boolean? = null,
) : java.io.Serializable {
    init {
        // An empty list, whether defaulted or passed in, is filled in place with every BarcodeType
        // name, so a caller's own empty list is changed too.
        if (barcodeTypes.isEmpty()) {
            barcodeTypes.addAll(BarcodeType.values().map { it.name })
        }
    }
}
