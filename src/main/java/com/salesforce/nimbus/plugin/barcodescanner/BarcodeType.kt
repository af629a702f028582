/*
 * Maps each barcode type a capture can ask for to the detector's integer format constant, and maps
 * a format back to its type.
 */
package com.salesforce.nimbus.plugin.barcodescanner

import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode

/** The barcode types a capture may ask for, each with the detector's format for it. */
enum class BarcodeType(internal val format: Int) {
    CODE128(FirebaseVisionBarcode.FORMAT_CODE_128),
    CODE39(FirebaseVisionBarcode.FORMAT_CODE_39),
    CODE93(FirebaseVisionBarcode.FORMAT_CODE_93),
    DATAMATRIX(FirebaseVisionBarcode.FORMAT_DATA_MATRIX),
    EAN13(FirebaseVisionBarcode.FORMAT_EAN_13),
    EAN8(FirebaseVisionBarcode.FORMAT_EAN_8),
    ITF(FirebaseVisionBarcode.FORMAT_ITF),
    UPCA(FirebaseVisionBarcode.FORMAT_UPC_A),
    UPCE(FirebaseVisionBarcode.FORMAT_UPC_E),
    PDF417(FirebaseVisionBarcode.FORMAT_PDF417),
    QR(FirebaseVisionBarcode.FORMAT_QR_CODE);

    companion object {
        /**
         * Looks up the type by detector format. first throws NoSuchElementException when no type
         * has that format, so a format outside this list fails instead of giving null.
         */
        fun fromVisionBarcode(format: Int) = values().first { it.format == format }
    }
}
