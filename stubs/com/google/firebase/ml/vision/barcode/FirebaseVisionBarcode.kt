// Stand-in for Firebase ML Vision's FirebaseVisionBarcode (firebase-ml-vision is not served): the
// detection is done by ZXing (com.google.zxing:core); this maps a ZXing result to the members
// Firebase reports: the format (Firebase's FORMAT_ values), the raw value and the corner points.
package com.google.firebase.ml.vision.barcode

import android.graphics.Point
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result

class FirebaseVisionBarcode(result: Result) {
    /**
     * ZXing's Codabar and Aztec results come out as FORMAT_UNKNOWN here, as the map has no entry
     * for them, where Firebase reports its own Codabar and Aztec formats.
     */
    val format: Int = FORMATS[result.barcodeFormat] ?: FORMAT_UNKNOWN
    val rawValue: String? = result.text
    val cornerPoints: Array<Point> = result.resultPoints.map { Point(it.x.toInt(), it.y.toInt()) }.toTypedArray()

    companion object {
        const val FORMAT_UNKNOWN = -1
        const val FORMAT_CODE_128 = 1
        const val FORMAT_CODE_39 = 2
        const val FORMAT_CODE_93 = 4
        const val FORMAT_DATA_MATRIX = 16
        const val FORMAT_EAN_13 = 32
        const val FORMAT_EAN_8 = 64
        const val FORMAT_ITF = 128
        const val FORMAT_QR_CODE = 256
        const val FORMAT_UPC_A = 512
        const val FORMAT_UPC_E = 1024
        const val FORMAT_PDF417 = 2048

        private val FORMATS = mapOf(
            BarcodeFormat.CODE_128 to FORMAT_CODE_128,
            BarcodeFormat.CODE_39 to FORMAT_CODE_39,
            BarcodeFormat.CODE_93 to FORMAT_CODE_93,
            BarcodeFormat.DATA_MATRIX to FORMAT_DATA_MATRIX,
            BarcodeFormat.EAN_13 to FORMAT_EAN_13,
            BarcodeFormat.EAN_8 to FORMAT_EAN_8,
            BarcodeFormat.ITF to FORMAT_ITF,
            BarcodeFormat.QR_CODE to FORMAT_QR_CODE,
            BarcodeFormat.UPC_A to FORMAT_UPC_A,
            BarcodeFormat.UPC_E to FORMAT_UPC_E,
            BarcodeFormat.PDF_417 to FORMAT_PDF417
        )
    }
}
