/*
 * Runs a camera barcode-scanning screen that is configured from the intent extras built by
 * getIntent and reports its outcome as a broadcast limited to this app's package. onCreate
 * inflates the layout and calls setupViews, which reads the options and builds a BarcodeAnalyzer
 * whose success listener feeds produceOutputBarcode. startScan unpauses the analyzer and starts
 * the preview on the main thread. A detection either waits for the confirm button or goes to
 * configureForSuccess. That method either broadcasts a single result and pauses the analyzer, or
 * adds the barcode to a bulk list that Done broadcasts. Failures and dismissal go through
 * scanFailed, and configureForScan resets the shared singleScanResult and previewImageBitmap
 * state.
 */
package com.salesforce.nimbus.plugin.barcodescanner

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Point
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.text.method.ScrollingMovementMethod
import android.view.MotionEvent
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.ImageProxy
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle
import com.google.firebase.ml.common.FirebaseMLException
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode
import com.salesforce.nimbus.plugin.barcodescanner.databinding.BarcodeScannerActivityBinding
import java.util.Timer
import kotlin.concurrent.timerTask
import kotlin.math.min

class BarcodeScannerActivity : AppCompatActivity() {

    /**
     * Main-looper handler through which analyzer callbacks, timer ticks and scan control reach the
     * views; onDestroy removes the pending loading-indicator callback from it.
     */
    private lateinit var mainHandler: Handler
    private var isBulkMode = false
    /**
     * Barcode awaiting manual confirmation, or the delivered single-mode result; configureForScan
     * sets it back to null.
     */
    private var singleScanResult: Barcode? = null
    private var previewImageBitmap: Bitmap? = null
    /**
     * Distinct barcodes collected in bulk mode, sent together when Done is pressed.
     */
    private val bulkScanResults = mutableListOf<Barcode>()

    private var barcodeScannerOptions: BarcodeScannerOptions? = null
    private lateinit var binding: BarcodeScannerActivityBinding
    /**
     * Timer that resets the overlay after a detection; each new detection cancels the previous
     * one.
     */
    private var boundingBoxTimer: Timer? = null
    /**
     * Created in setupViews, so startScan must not run before it; its isPaused flag also decides
     * whether the overlay reset runs.
     */
    internal lateinit var barcodeAnalyzer: BarcodeAnalyzer

    companion object {
        private const val FIREBASE_ML_LOADING_TIME_THRESHOLD_IN_MS = 1000L
        private const val OPTIONS_VALUE = "OptionsValue"
        private const val ISBULKMODE = "isBulkMode"

        /**
         * Stores both values as serializable extras under the keys setupViews reads back;
         * FLAG_ACTIVITY_NEW_TASK is added because Android requires it when starting an activity
         * from a context that is not an Activity.
         */
        fun getIntent(
            context: Context,
            barcodeOptions: BarcodeScannerOptions,
            isBulkMode: Boolean
        ): Intent {
            val intent = Intent(context, BarcodeScannerActivity::class.java)
            val extras = Bundle()
            extras.putSerializable(OPTIONS_VALUE, barcodeOptions)
            extras.putSerializable(ISBULKMODE, isBulkMode)
            intent.putExtras(extras)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            if (context !is Activity) {
                intent.flags = intent.flags or Intent.FLAG_ACTIVITY_NEW_TASK
            }
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BarcodeScannerActivityInstance.setActivity(this)
        binding = BarcodeScannerActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        mainHandler = Handler(Looper.getMainLooper())
        // The preview view observes this lifecycle, so the binding must be inflated first.
        lifecycle.addObserver(binding.previewView)
        setupViews()
    }

    /**
     * Restarting the scan here covers a return from the stopped state, while onAttachedToWindow
     * covers the first display.
     */
    override fun onRestart() {
        super.onRestart()
        startScan()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startScan()
    }

    override fun onDestroy() {
        // Removes the pending hide callback so it cannot run after the activity is destroyed.
        mainHandler.removeCallbacks(hideLoadingIndicatorRunnable)
        super.onDestroy()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Reports the dismissal as a userDismissed failure broadcast.
        cancelScan()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Reached after Utils.requestPermissions in startScan. A refusal becomes
        // userDeniedPermissionToCamera when Utils.shouldShowRequestPermissionRationale is true,
        // and userDisabledPermissionsToCamera otherwise.
        if (Utils.arePermissionsGranted(this)) {
            startScan()
        } else {
            scanFailed(
                if (Utils.shouldShowRequestPermissionRationale(this)) BarcodeScannerFailure.userDeniedPermissionToCamera(
                    this
                )
                else BarcodeScannerFailure.userDisabledPermissionsToCamera(this)
            )
        }
    }

    private fun setupViews() {
        // Options may be null; every later read uses safe calls, so a null value means the
        // defaults.
        barcodeScannerOptions = intent.extras?.getSerializable(OPTIONS_VALUE) as BarcodeScannerOptions?
        isBulkMode = (intent.extras?.getSerializable(ISBULKMODE) as Boolean)
        bulkScanResults.clear()

        (barcodeScannerOptions?.barcodeTypes ?: BarcodeScannerOptions().barcodeTypes).map {
            // Type names are uppercased and passed to valueOf, so a name matching no BarcodeType
            // throws IllegalArgumentException; without options, the types of a default
            // BarcodeScannerOptions are used.
            BarcodeType.valueOf(it.uppercase())
        }.let { barcodeTypes ->
            barcodeAnalyzer = BarcodeAnalyzer(
                context = this,
                successListener = { barcodes: List<FirebaseVisionBarcode>, image: ImageProxy ->
                    binding.firebaseMlLoadingIndicator.visibility = GONE
                    barcodes.firstOrNull()?.let { barcode ->
                        produceOutputBarcode(
                            Barcode(
                                BarcodeType.fromVisionBarcode(barcode.format),
                                barcode.rawValue ?: ""
                            ),
                            Utils.convertImageToBitmap(image)
                        )
                        // Only the first barcode of a frame is used, and a missing rawValue
                        // becomes an empty string; the box is drawn and a reset is scheduled 250
                        // ms later.
                        updateBoundingBoxes(barcode.cornerPoints, image)
                        hideBoundingBoxes()
                    }
                },
                failureListener = ::onBarcodeDetectFailed,
                supportedBarcodeTypes = barcodeTypes
            )
        }

        binding.previewView.setCamera(barcodeScannerOptions?.cameraFacing)

        val backgroundViewHTML: String = barcodeScannerOptions?.backgroundViewHTML ?: ""
        // The web view is used only for non-blank HTML on a non-fullscreen scanner; otherwise the
        // close button is shown instead.
        if (backgroundViewHTML.trim()
                .isNotEmpty() && barcodeScannerOptions?.scannerSize != ScannerSize.FULLSCREEN
        ) {
            // Web content debugging is process-wide, so only a debuggable build turns it on.
            WebView.setWebContentsDebuggingEnabled((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            binding.customUiWebview.settings.javaScriptEnabled = true
            binding.customUiWebview.webViewClient = CustomSchemeHandler(this)
            binding.customUiWebview.loadDataWithBaseURL(
                "",
                backgroundViewHTML,
                "text/html",
                "utf-8",
                null
            )
            // Returning true for ACTION_MOVE consumes drags, so the content cannot be scrolled,
            // while taps still reach the page.
            binding.customUiWebview.setOnTouchListener { _, event ->
                event.action == MotionEvent.ACTION_MOVE
            }
            binding.customUiWebview.visibility = View.VISIBLE
            binding.closeButton.visibility =
                View.GONE // this button is needed only if there is no web view
        } else {
            binding.customUiWebview.visibility = View.GONE
            binding.closeButton.visibility = View.VISIBLE
        }

        // Fraction of the parent width for the preview wrapper; a null size falls to 0.75.
        val widthPercentage = when (barcodeScannerOptions?.scannerSize) {
            ScannerSize.SMALL -> 0.25F
            ScannerSize.MEDIUM -> 0.33F
            ScannerSize.LARGE -> 0.5F
            ScannerSize.FULLSCREEN -> 1.0F
            else -> 0.75F
        }

        binding.statusText.apply {
            (this.layoutParams as ConstraintLayout.LayoutParams).let { layoutParams ->
                layoutParams.matchConstraintPercentWidth = 0.75f
            }
        }
        binding.statusText.maxLines = if (isBulkMode) 5 else 10

        // This call relies on the web view visibility set above, because the status text stays
        // hidden while the web view shows.
        updateStatusTextViewWithVisibilityCheck(barcodeScannerOptions?.instructionText)

        binding.previewViewWrapper.apply {
            (this.layoutParams as ConstraintLayout.LayoutParams).let { layoutParams ->
                layoutParams.matchConstraintPercentWidth = widthPercentage
            }
        }
        binding.scanSuccessIndicator.apply {
            (this.layoutParams as ConstraintLayout.LayoutParams).let { layoutParams ->
                layoutParams.matchConstraintPercentWidth = 0.5f * min(widthPercentage, 0.75F)
            }
            this.visibility = GONE
        }

        // Used as both the start and top margin of the confirm button.
        val buttonPadding =
            getDp(if (barcodeScannerOptions?.scannerSize == ScannerSize.FULLSCREEN) 24 else 12)
        binding.confirmButton.apply {
            (this.layoutParams as ConstraintLayout.LayoutParams).marginStart =
                buttonPadding
            (this.layoutParams as ConstraintLayout.LayoutParams).topMargin =
                buttonPadding
            this.visibility = GONE
        }

        // In fullscreen, the status text is pinned to the bottom of the scanner section instead of
        // below the preview, and the wrapper drops its aspect ratio and rounded corners to fill
        // the area.
        if (barcodeScannerOptions?.scannerSize == ScannerSize.FULLSCREEN) {
            binding.statusText.apply {
                (this.layoutParams as ConstraintLayout.LayoutParams).let { layoutParams ->
                    layoutParams.topToBottom = ConstraintLayout.LayoutParams.UNSET
                    layoutParams.bottomToBottom = binding.scannerSection.id
                }
            }

            binding.previewViewWrapper.apply {
                (this.layoutParams as ConstraintLayout.LayoutParams).let { layoutParams ->
                    layoutParams.dimensionRatio = null
                    layoutParams.matchConstraintPercentWidth = 1.0F
                }
                this.radius = 0F
            }
        }

        if (!isBulkMode) {
            binding.bulkResultSection.visibility = GONE
        }

        binding.itemsCount.text = String.format(
            resources.getString(R.string.items_count),
            0
        )

        binding.bulkItems.setHorizontallyScrolling(true)
        binding.bulkItems.movementMethod = ScrollingMovementMethod()
        // updateItemsList enables this button once at least one bulk item exists.
        binding.doneButton.isEnabled = false

        binding.closeButton.setOnClickListener { onBackPressed() }
        binding.confirmButton.setOnClickListener { onConfirmPressed() }
        binding.clearButton.setOnClickListener { onClearPressed() }
        binding.doneButton.setOnClickListener { onDonePressed() }
    }

    /**
     * Does nothing when either stored value is null, for example after configureForScan has
     * cleared them.
     */
    private fun onConfirmPressed() {
        singleScanResult?.let { barcode ->
            previewImageBitmap?.let { previewImageBitmap ->
                configureForSuccess(
                    barcode,
                    previewImageBitmap
                )
            }
        }
    }

    private fun onClearPressed() {
        bulkScanResults.clear()
        updateItemsList()
    }

    private fun onDonePressed() {
        // Sends the bulk list, or the single result, with no failure attached before finishing.
        notifyOfBarcodeResult()
        endScan()
    }

    private fun produceOutputBarcode(barcode: Barcode, previewBitmap: Bitmap) {
        // Detections that arrive while the activity is not resumed are dropped.
        if (lifecycle.currentState == Lifecycle.State.RESUMED) {
            // The pending result stays only until the 250 ms reset clears it, because the analyzer
            // is not paused here; a continued detection cancels the old timer and stores the new
            // result. The barcode value is previewed unless previewBarcodeData is explicitly
            // false.
            if (barcodeScannerOptions?.manualConfirmation == true) {
                singleScanResult = barcode
                previewImageBitmap = previewBitmap
                binding.confirmButton.visibility = VISIBLE
                if (barcodeScannerOptions?.previewBarcodeData != false) {
                    updateStatusTextViewWithVisibilityCheck(barcode.value)
                }
            } else {
                configureForSuccess(barcode, previewBitmap)
            }
        }
    }

    private fun notifyOfBarcodeResult(failure: BarcodeScannerFailure? = null) {
        val intent = Intent(BarcodeScannerPlugin.BARCODE_SCANNER_RESULTS_ACTION)
        intent.setPackage(packageName)
        // In single mode, a missing result sends an empty array rather than omitting the extra.
        val extras: Array<Barcode> = if (isBulkMode) bulkScanResults.toTypedArray()
        else singleScanResult?.let { arrayOf(it) } ?: emptyArray()
        intent.putExtra(BarcodeScannerPlugin.EXTRA_BARCODES, extras)
        if (failure != null) {
            intent.putExtra(BarcodeScannerPlugin.EXTRA_FAILURE, failure)
        }
        sendBroadcast(intent)
    }

    private fun onBarcodeDetectFailed(exception: Exception) {
        if (exception is FirebaseMLException) {
            // A "Please wait" message is treated as the model still loading: the indicator shows
            // and its hide is pushed back 1000 ms on every such failure. Any other exception ends
            // the scan with an unknownReason failure.
            if ((exception.message?.contains("Please wait") == true)) {
                binding.firebaseMlLoadingIndicator.visibility = VISIBLE
                mainHandler.removeCallbacks(hideLoadingIndicatorRunnable)
                mainHandler.postDelayed(
                    hideLoadingIndicatorRunnable,
                    FIREBASE_ML_LOADING_TIME_THRESHOLD_IN_MS
                )
                return
            }
        }

        binding.firebaseMlLoadingIndicator.visibility = GONE

        scanFailed(BarcodeScannerFailure.unknownReason(exception.toString()))
    }

    private fun startScan() {
        if (Utils.arePermissionsGranted(this)) {
            // The start runs on the main thread, and an exception from starting the preview goes
            // through onBarcodeDetectFailed.
            mainHandler.post {
                try {
                    barcodeAnalyzer.isPaused = false
                    binding.previewView.startScan(this, barcodeAnalyzer)
                    configureForScan()
                } catch (exception: Exception) {
                    onBarcodeDetectFailed(exception)
                }
            }
        } else {
            // The result comes back through onRequestPermissionsResult, which retries the scan.
            Utils.requestPermissions(this)
        }
    }

    private val hideLoadingIndicatorRunnable =
        Runnable { binding.firebaseMlLoadingIndicator.visibility = GONE }

    fun resumeScan() = startScan()

    fun endScan() {
        mainHandler.post {
            // Window animations are turned off only when presentWithAnimation is explicitly false.
            if (barcodeScannerOptions?.presentWithAnimation == false) {
                window.setWindowAnimations(0)
            }
            finish()
        }
    }

    fun cancelScan() {
        mainHandler.post {
            scanFailed(BarcodeScannerFailure.userDismissed(this))
        }
    }

    private fun scanFailed(failure: BarcodeScannerFailure) {
        // endScan only posts finish, so the failure broadcast below goes out before the activity
        // finishes.
        endScan()
        notifyOfBarcodeResult(failure)
    }

    private fun updateBoundingBoxes(corners: Array<Point>, imageProxy: ImageProxy) {
        binding.barcodeBoundingBox.updateCorners(corners, imageProxy)
    }

    private fun hideBoundingBoxes(afterMillis: Long = 250) {
        boundingBoxTimer?.cancel()
        // A non-daemon timer fires every afterMillis, but the runnable it posts cancels the timer
        // on its first run. The reset is therefore one-shot, and it is skipped while the analyzer
        // is paused, so a single-mode success keeps its frozen frame.
        Timer("barcode-bounding-box-clear-timer", false).apply {
            scheduleAtFixedRate(
                timerTask {
                    mainHandler.post(
                        object : Runnable {
                            override fun run() {
                                boundingBoxTimer?.cancel()
                                if (!barcodeAnalyzer.isPaused) {
                                    configureForScan()
                                }
                            }
                        }
                    )
                },
                afterMillis,
                afterMillis
            )
        }.also {
            boundingBoxTimer = it
        }
    }

    /**
     * Returns the UI to scanning state and discards any pending manual confirmation.
     */
    private fun configureForScan() {
        updateStatusTextViewWithVisibilityCheck(barcodeScannerOptions?.instructionText)
        binding.scanSuccessIndicator.visibility = GONE
        binding.confirmButton.visibility = GONE
        binding.barcodeBoundingBox.clear()
        singleScanResult = null
        previewImageBitmap = null
        binding.frozenFrame.visibility = GONE
    }

    private fun configureForSuccess(barcode: Barcode, previewImageBitmap: Bitmap) {
        // Bulk duplicates are detected with contains, so Barcode equality decides what counts as
        // repeated.
        if (isBulkMode && bulkScanResults.contains(barcode)) return

        binding.confirmButton.visibility = GONE
        // A null successText becomes an empty string, and trimming removes the resulting leading
        // newline: "" and "123" give "123", while "Scanned" and "123" give "Scanned\n123".
        val statusText = mutableListOf(
            barcodeScannerOptions?.successText ?: ""
        ).apply {
            if (barcodeScannerOptions?.previewBarcodeData != false) {
                add(barcode.value)
            }
        }.joinToString("\n").trim()
        updateStatusTextViewWithVisibilityCheck(statusText)
        if (barcodeScannerOptions?.showSuccessCheckMark == false) {
            binding.scanSuccessIndicator.visibility = GONE
        } else {
            binding.scanSuccessIndicator.visibility = VISIBLE
        }
        binding.frozenFrame.setImageBitmap(previewImageBitmap)
        binding.frozenFrame.visibility = VISIBLE
        vibrateDevice()

        // Bulk mode keeps scanning and resets the UI after 250 ms. Single mode pauses the analyzer
        // so the overlay reset skips, then broadcasts; this method does not finish the activity.
        if (isBulkMode) {
            mainHandler.postDelayed({ configureForScan() }, 250)
            bulkScanResults.add(barcode)
            updateItemsList()
        } else {
            barcodeAnalyzer.isPaused = true
            singleScanResult = barcode
            mainHandler.post { notifyOfBarcodeResult() }
        }
    }

    private fun vibrateDevice(milliseconds: Long = 250) {
        // Vibration is skipped only when vibrateOnSuccess is explicitly false. Android 12 and
        // later use VibratorManager, Android 8 and later use VibrationEffect, and older versions
        // use the plain duration call.
        if (barcodeScannerOptions?.vibrateOnSuccess == false) return

        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (getSystemService(VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        } else {
            getSystemService(VIBRATOR_SERVICE) as Vibrator
        }).apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                vibrate(milliseconds)
            }
        }
    }

    private fun updateItemsList() {
        binding.itemsCount.text =
            String.format(resources.getString(R.string.items_count), bulkScanResults.size)
        binding.doneButton.isEnabled = bulkScanResults.size > 0
        // Each item is formatted as "type : value", and items are separated by a blank line.
        binding.bulkItems.text = bulkScanResults.map { "${it.type} : ${it.value}" }
            .joinToString("\n\n").trim()
        // Scrolls by the overflow of the last line past the visible area. For example, a line
        // bottom of 600, scrollY of 100 and height of 400 scroll down 100. This is skipped before
        // the first layout, when layout is null.
        binding.bulkItems.layout?.getLineBottom(binding.bulkItems.lineCount - 1)
            ?.minus(binding.bulkItems.scrollY)?.minus(binding.bulkItems.height)
            ?.let { if (it > 0) binding.bulkItems.scrollBy(0, it) }
    }

    private fun updateStatusTextViewWithVisibilityCheck(text: String?) {
        // Null or empty text hides the view, and so does a visible web view, which then owns the
        // status area.
        if (text?.isNotEmpty() == true && binding.customUiWebview.visibility == GONE) {
            binding.statusText.visibility = VISIBLE
            binding.statusText.text = text
        } else {
            binding.statusText.visibility = GONE
        }
    }
}
