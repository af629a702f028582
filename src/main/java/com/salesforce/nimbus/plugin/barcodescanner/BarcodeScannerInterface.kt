/*
 * Declares the scanner calls the page makes; capture outcomes arrive through a callback with a
 * nullable barcode and a nullable failure.
 */
package com.salesforce.nimbus.plugin.barcodescanner

/** The barcode scanner's methods as the page calls them. */
interface BarcodeScannerInterface {
    fun beginCapture(options: BarcodeScannerOptions?, callback: (barcode: Barcode?, failure: BarcodeScannerFailure?) -> Unit)

    fun resumeCapture(callback: (barcode: Barcode?, failure: BarcodeScannerFailure?) -> Unit)

    fun endCapture()
}
