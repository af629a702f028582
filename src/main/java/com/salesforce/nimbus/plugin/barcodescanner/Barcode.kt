package com.salesforce.nimbus.plugin.barcodescanner

/** A scanned barcode: its type and the data it holds. */
data class Barcode(val type: BarcodeType, val value: String) : java.io.Serializable
