/*
 * Groups the stateless helpers for the barcode scanner: checking and requesting the camera
 * permission, turning a CameraX YUV frame into a rotated Bitmap, mapping CameraX rotation degrees
 * to a 0–3 index, and checking requested barcode type names against BarcodeType. The only stored
 * value is the fixed permission request code, so the helpers can be called in any order.
 */
package com.salesforce.nimbus.plugin.barcodescanner

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import androidx.camera.core.ImageProxy
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.salesforce.nimbus.plugin.barcodescanner.BarcodeScannerFailure.Companion.invalidBarcodeTypeRequested
import com.salesforce.nimbus.plugin.barcodescanner.BarcodeScannerFailure.Companion.missingRequestedBarcodeTypes
import java.io.ByteArrayOutputStream
import java.util.Locale

internal object Utils {
    /**
     * @return true if the camera permission is granted. Otherwise returns false.
     */
    fun arePermissionsGranted(
        context: Context
    ): Boolean {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
    }

    /**
     * Requests permissions necessary to be able to use the barcode scanner.
     */
    fun requestPermissions(activity: Activity) {
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.CAMERA),
            REQUEST_CODE
        )
    }

    fun shouldShowRequestPermissionRationale(activity: Activity): Boolean {
        return ActivityCompat.shouldShowRequestPermissionRationale(
            activity,
            Manifest.permission.CAMERA
        )
    }

    /**
     * Converts the provided image to a rotated Bitmap.
     */
    fun convertImageToBitmap(image: ImageProxy): Bitmap {
        val yBuffer = image.planes[0].buffer
        val uBuffer = image.planes[1].buffer
        val vBuffer = image.planes[2].buffer

        val ySize = yBuffer.remaining()
        val uSize = uBuffer.remaining()
        val vSize = vBuffer.remaining()

        // Y bytes are copied first, then V, then U, which is the NV21 layout that YuvImage is told
        // to expect below; swapping the two chroma copies would swap the colour channels.
        val nv21 = ByteArray(ySize + uSize + vSize)

        yBuffer.get(nv21, 0, ySize)
        vBuffer.get(nv21, ySize, vSize)
        uBuffer.get(nv21, ySize + vSize, uSize)

        val yuvImage = YuvImage(nv21, ImageFormat.NV21, image.width, image.height, null)
        val out = ByteArrayOutputStream()
        // The frame goes through a JPEG encode at quality 50 and a decode so that it ends up as a
        // Bitmap; the crop rect covers the whole frame.
        yuvImage.compressToJpeg(Rect(0, 0, yuvImage.width, yuvImage.height), 50, out)
        val imageBytes = out.toByteArray()
        val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
        val rotationDegrees = image.imageInfo.rotationDegrees
        // For rotations of 0 and 270 a horizontal mirror (x scaled by -1) is applied after the
        // rotation. For 90 and 180 the frame is only rotated.
        val rotateTransformNeeded = (rotationDegrees == 0 || rotationDegrees == 270)
        val matrix = Matrix()
        matrix.postRotate(rotationDegrees.toFloat())
        if (rotateTransformNeeded) {
            matrix.postScale(-1f, 1f)
        }
        // The matrix is applied to the full decoded frame with filtering on, so a 90-degree
        // rotation gives a bitmap whose width and height are swapped.
        return Bitmap.createBitmap(
            bitmap, 0, 0,
            image.width,
            image.height,
            matrix,
            true
        )
    }

    /**
     * Converts the rotation value reported by the CameraX library into the rotation convention expected
     * by the Firebase library.
     */
    fun convertRotationDegreesToFirebaseRotation(rotationDegrees: Int): Int {
        // Quarter turns map to 0–3; for example, 270 becomes 3. Any other value, such as 360 or
        // -90, throws IllegalArgumentException.
        return when (rotationDegrees) {
            0 -> {
                0
            }
            90 -> {
                1
            }
            180 -> {
                2
            }
            270 -> {
                3
            }
            else -> throw IllegalArgumentException("Not supported")
        }
    }

    /**
     * Returns an appropriate failure if one of the provided requested types are invalid.
     */
    fun validateBarcodeTypes(
        context: Context,
        barcodeTypes: List<String>
    ): BarcodeScannerFailure? {
        // An empty request fails before any name is checked.
        if (barcodeTypes.isEmpty()) {
            return missingRequestedBarcodeTypes(context)
        }
        // Ensure the requested barcode types are legit.
        val supportedTypeStrings = mutableListOf<String>()
        BarcodeType.values().forEach { supportedTypeStrings.add(it.name) }
        val illegalTypes = mutableListOf<String>()
        barcodeTypes.forEach {
            // Names are upper-cased with the root locale, so case is ignored when matching enum
            // names. The caller's original spelling is what gets reported, and a duplicated bad
            // name is listed twice.
            val type = it.uppercase(Locale.ROOT)
            if (!supportedTypeStrings.contains(type)) {
                illegalTypes.add(it)
            }
        }
        // All rejected names are joined with ", " into a single failure; returning null means
        // every name is supported.
        if (illegalTypes.isNotEmpty()) {
            return invalidBarcodeTypeRequested(context, illegalTypes.joinToString())
        }
        return null
    }

    /**
     * This code is passed to requestPermissions so that the permission result can be matched to
     * this request.
     */
    private const val REQUEST_CODE = 0
}

/** [dp] density-independent pixels in pixels. */
internal fun Context.getDp(dp: Int) = (dp * resources.displayMetrics.density).toInt()
