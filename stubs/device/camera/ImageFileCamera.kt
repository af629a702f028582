// Stand-in for the device camera, which CameraX can't reach here: its frames are read from a grey
// image file (binary PGM, "P5"), camera-back.pgm or camera-front.pgm in the app's files folder, and
// handed on as YUV_420_888 frames on the main thread ten times a second while the camera runs.
package device.camera

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.media.Image
import android.os.Handler
import android.os.Looper
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import java.io.File
import java.nio.ByteBuffer

class ImageFileCamera(context: Context, front: Boolean) {
    private val file = File(context.filesDir, if (front) "camera-front.pgm" else "camera-back.pgm")
    private val handler = Handler(Looper.getMainLooper())
    private var onFrame: ((ImageProxy) -> Unit)? = null
    private val nextFrame: Runnable = Runnable {
        onFrame?.let { deliver ->
            readFrame()?.let(deliver)
            handler.postDelayed(nextFrame, 100)
        }
    }

    fun start(onFrame: (ImageProxy) -> Unit) {
        stop()
        this.onFrame = onFrame
        handler.post(nextFrame)
    }

    fun stop() {
        onFrame = null
        handler.removeCallbacks(nextFrame)
    }

    private fun readFrame(): ImageProxy? {
        if (!file.exists()) return null
        val bytes = file.readBytes()
        // Header: P5, width, height, maximum grey value, one whitespace; then one byte per pixel.
        val header = Regex("^P5\\s+(\\d+)\\s+(\\d+)\\s+\\d+\\s").find(String(bytes, Charsets.ISO_8859_1)) ?: return null
        val (width, height) = header.destructured.toList().map { it.toInt() }
        val start = header.range.last + 1
        return Frame(width, height, bytes.copyOfRange(start, start + width * height))
    }

    /** A frame whose luminance plane is the image and whose colour planes are neutral. */
    private class Frame(private val width: Int, private val height: Int, luminance: ByteArray) : ImageProxy {
        private val planes = arrayOf(plane(luminance, width), chroma(), chroma())
        private var cropRect = Rect(0, 0, width, height)
        private val info: ImageInfo = object : ImageInfo {
            override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
            // The timestamp is read anew on each call, so it changes between calls on the same
            // frame, unlike a camera frame's ImageInfo, whose timestamp is fixed for that frame.
            override fun getTimestamp() = System.nanoTime()
            override fun getRotationDegrees() = 0
            override fun getSensorToBufferTransformMatrix() = Matrix()
            override fun populateExifData(exifBuilder: ExifData.Builder) {}
        }

        private fun chroma() = plane(ByteArray(width / 2 * (height / 2)) { 128.toByte() }, width / 2)

        private fun plane(bytes: ByteArray, rowStride: Int): ImageProxy.PlaneProxy = object : ImageProxy.PlaneProxy {
            private val buffer = ByteBuffer.wrap(bytes)
            override fun getRowStride() = rowStride
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = buffer
        }

        /**
         * Closing does nothing here, and the next frame comes after 100 ms either way, unlike
         * CameraX, where an analysed ImageProxy must be closed before the next frame is delivered.
         */
        override fun close() {}
        override fun getCropRect() = cropRect
        override fun setCropRect(rect: Rect?) {
            cropRect = rect ?: Rect(0, 0, width, height)
        }
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getHeight() = height
        override fun getWidth() = width
        override fun getPlanes() = planes
        override fun getImageInfo() = info
        override fun getImage(): Image? = null
    }
}
