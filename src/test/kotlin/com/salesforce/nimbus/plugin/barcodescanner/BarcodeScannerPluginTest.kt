/*
 * Runs the barcode scanner plugin through a TestPage. beginCapture starts BarcodeScannerActivity,
 * whose camera frame is read from a PGM file in the host's files dir, and the decoded code comes
 * back to the page as a callback script. endCapture then finishes the scanner. An unknown barcode
 * type is refused before any activity starts.
 */
package com.salesforce.nimbus.plugin.barcodescanner

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.obnerex.community.activity.RecordingWebView
import com.obnerex.community.nimbus.barcode.BarcodePluginBinder
import com.salesforce.nimbus.TestPage
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBitmapFactory

/**
 * Uses a plain Application and the RecordingWebView shadow, which records the web debugging
 * setting checked at the end.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [RecordingWebView::class])
class BarcodeScannerPluginTest {
    private val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private val page = TestPage(host) { listOf(BarcodePluginBinder.getBindablePlugin(host, it)) }

    @Test
    fun aQrCodeInTheCameraComesBackToThePageAndEndCaptureClosesTheScanner() {
        // The camera stand-in's frame: a QR code of a known text, as a grey PGM image.
        val qr = QRCodeWriter().encode("hello nimbus", BarcodeFormat.QR_CODE, 100, 100)
        // Pixels are row-major: index i is x = i % 100, y = i / 100, so 250 is x 50, y 2. A dark
        // module gives 0; anything else gives byte -1, which is 255 unsigned, the white of the
        // header's maximum.
        val pixels = ByteArray(100 * 100) { if (qr[it % 100, it / 100]) 0 else -1 }
        // Binary greyscale header with width 100, height 100 and maximum 255, followed by the
        // 10000 pixel bytes.
        File(host.filesDir, "camera-back.pgm").writeBytes("P5 100 100 255\n".toByteArray() + pixels)
        shadowOf(host.application).grantPermissions(Manifest.permission.CAMERA)
        // The frozen frame goes through JPEG, which the host's legacy graphics can't encode.
        ShadowBitmapFactory.setAllowInvalidImageData(true)

        // A custom page behind the scanner, which leaves web debugging off in a build that is not debuggable.
        page.call("barcodeScanner", "beginCapture", """{"barcodeTypes":["qr"],"backgroundViewHTML":"<p>Scan</p>"}""", "\"c1\"")
        // beginCapture starts the scanner as a new activity, which is then launched by hand from
        // the recorded intent.
        val intent = shadowOf(host.application).nextStartedActivity
        assertEquals(BarcodeScannerActivity::class.java.name, intent.component?.className)
        val scanner = Robolectric.buildActivity(BarcodeScannerActivity::class.java, intent).setup().get()
        // Advances the clock 300 ms so the frame is scanned and the result sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

        // The first callback argument is the result and the second a null error; on failure the
        // message lists the scripts.
        assertTrue(page.scripts.toString(), """__nimbus.callCallback("c1", [{"type":"QR","value":"hello nimbus"},null])""" in page.scripts)
        page.call("barcodeScanner", "endCapture")
        // endCapture finishes the open scanner.
        assertTrue(scanner.isFinishing)
        assertEquals(false, RecordingWebView.debugging)
    }

    @Test
    fun anUnknownBarcodeTypeFailsWithoutOpeningTheScanner() {
        // A single unknown type among known ones fails the whole request.
        page.call("barcodeScanner", "beginCapture", """{"barcodeTypes":["qr","hologram"]}""", "\"c1\"")

        assertEquals(null, shadowOf(host.application).nextStartedActivity)
        // startsWith is used because the script can continue after the error.
        assertTrue(page.scripts.toString(), page.scripts.any {
            it.startsWith("""__nimbus.callCallback("c1", [null,{"code":"INVALID_BARCODE_TYPE_REQUESTED","message":"Invalid barcode types requested: hologram"}])""")
        })
    }
}
