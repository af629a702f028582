/*
 * Handles each frame CameraX passes in and closes it when done. Decoding uses only the first image
 * plane, with one MultiFormatReader reused across frames. Results are filtered by format against
 * the supported types before the success callback runs.
 */
package com.salesforce.nimbus.plugin.barcodescanner

import android.content.Context
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer

/**
 * Looks for a barcode in each camera frame: the frame's luminance goes to ZXing, and the barcodes of
 * the supported types found (none is an empty list) go to [successListener] with the frame, or a
 * failure to [failureListener]. A paused analyzer drops the frames.
 */
class BarcodeAnalyzer(
    context: Context,
    private val successListener: (List<FirebaseVisionBarcode>, ImageProxy) -> Unit,
    private val failureListener: (Exception) -> Unit,
    private val supportedBarcodeTypes: List<BarcodeType>
) : ImageAnalysis.Analyzer {
    /**
     * Checked at the start of each frame, and a skipped frame is still closed.
     */
    var isPaused = false
    private val reader = MultiFormatReader()

    override fun analyze(image: ImageProxy) {
        // use closes the frame on every exit, the early returns included, which lets CameraX
        // deliver the next frame.
        image.use {
            if (isPaused) return
            val barcodes = try {
                detect(image)
            } catch (exception: Exception) {
                // Any failure other than "not found" goes to failureListener, and no success is
                // reported for this frame.
                return failureListener(exception)
            }
            // The frame is still open here, but it closes when this block ends, so listeners must
            // not keep it.
            successListener(barcodes.filter { barcode -> supportedBarcodeTypes.any { it.format == barcode.format } }, image)
        }
    }

    private fun detect(image: ImageProxy): List<FirebaseVisionBarcode> {
        // Plane 0 of a YUV frame holds its luminance, which is all ZXing reads.
        val plane = image.planes[0]
        // A copy, so the plane stays whole for whoever reads the frame next.
        val luminance = ByteArray(plane.buffer.remaining()).also { plane.buffer.duplicate().get(it) }
        // Using rowStride as the data width, then cropping to width by height from the top left,
        // skips the padding at the end of each row.
        val source = PlanarYUVLuminanceSource(luminance, plane.rowStride, image.height, 0, 0, image.width, image.height, false)
        return try {
            // decodeWithState reuses the hints the reader already holds; it finds at most one
            // barcode per frame.
            listOf(FirebaseVisionBarcode(reader.decodeWithState(BinaryBitmap(HybridBinarizer(source)))))
        } catch (notFound: ReaderException) {
            // ReaderException covers not-found as well as checksum and format errors, and all of
            // them count as no barcode.
            emptyList()
        }
    }
}
