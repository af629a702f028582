package com.salesforce.nimbus.plugin.barcodescanner

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import com.salesforce.nimbus.BindablePlugin
import com.salesforce.nimbus.PluginMethodBinding
import com.salesforce.nimbus.SerializablePluginMethodBinding
import com.salesforce.nimbus.platform.EnablementCheckResult
import com.salesforce.nimbus.platform.NimbusLogLevel
import com.salesforce.nimbus.platform.NimbusLogger
import com.salesforce.nimbus.platform.NimbusLoggerUtils
import com.salesforce.nimbus.platform.NimbusNativeService
import com.salesforce.nimbus.plugin.barcodescanner.BarcodeScannerFailure.Companion.serviceNotEnabled
import com.salesforce.nimbus.plugin.barcodescanner.BarcodeScannerFailure.Companion.unknownReason
import com.salesforce.nimbus.plugin.barcodescanner.Utils.validateBarcodeTypes

/**
 * Plugin which scans barcodes.
 */
class BarcodeScannerPlugin(
    private val context: Context,
    override var loggerDelegate: NimbusLogger?
) : BindablePlugin, NimbusNativeService, BarcodeScannerInterface {
    override var enablementCheck: ((Map<String, Any>, (EnablementCheckResult) -> Unit) -> Unit)? = null

    override val pluginName = "barcodeScanner"

    /**
     * Built on first access rather than during construction. It exposes the three capture methods
     * to the bridge.
     */
    override val boundMethods: List<PluginMethodBinding<Any>> by lazy {
        listOf(
            SerializablePluginMethodBinding(this::beginCapture),
            SerializablePluginMethodBinding(this::resumeCapture),
            SerializablePluginMethodBinding(this::endCapture)
        )
    }
    override val pluginVersion: String = NimbusLoggerUtils.getPluginVersion(context, this::class.java)

    override val pluginId = "BarcodeScanner"

    /** The options of the current capture. */
    internal var barcodeScannerOptions: BarcodeScannerOptions? = null

    /** Whether we are running in single or bulk mode. */
    internal var isBulkMode = false

    /** Closure which will return the barcode scan result(s) to the API caller in bulk mode. */
    internal var bulkCaptureCallback: ((Array<Barcode>?, BarcodeScannerFailure?) -> Unit)? = null

    /** Closure which will return the barcode scan result to the API caller in single mode. */
    internal var captureCallback: ((Barcode?, BarcodeScannerFailure?) -> Unit)? = null

    /** Broadcast Receiver which handles intent triggered from the Activity */
    internal val scannerReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Both extras are read with safe casts, so a missing extra or one of another type
            // becomes null instead of throwing.
            val barcodes = intent.getSerializableExtra(EXTRA_BARCODES) as? Array<Barcode>

            val failure = intent.getSerializableExtra(EXTRA_FAILURE) as? BarcodeScannerFailure
            // A failure wins over any barcodes in the same intent. If there is no failure and the
            // barcode array is null or empty, nothing is delivered and the receiver stays
            // registered.
            if (failure != null) {
                captureFailed(failure)
            } else if (barcodes != null && barcodes.isNotEmpty()) {
                captureSucceeded(barcodes)
            }
        }
    }

    /**
     * Entry point to start the barcode scanner ui.
     */
    override fun beginCapture(
        options: BarcodeScannerOptions?,
        callback: (barcode: Barcode?, failure: BarcodeScannerFailure?) -> Unit
    ) {
        captureCallback = callback
        isBulkMode = false
        doBeginCapture(options)
    }

    /**
     * Entry point for resuming the barcode scan.
     */
    override fun resumeCapture(callback: (barcode: Barcode?, failure: BarcodeScannerFailure?) -> Unit) {
        captureCallback = callback
        isBulkMode = false

        // Resume is checked under the single-mode task name. It only proceeds if an earlier
        // beginCapture stored options.
        val result = serviceIsEnabled(mapOf("PluginTaskName" to BARCODE_CAPTURE_TASK_NAME))
        if (!result.enabled) {
            captureFailed(serviceNotEnabled(context, result.error))
        } else if (barcodeScannerOptions == null) {
            val message = context.resources.getString(
                R.string.failure_message_begin_before_resume
            )
            captureFailed(unknownReason(message))
        } else {
            startScanner(true)
        }
    }

    /**
     * Ends the capture and destroys the underlying scanner instance.
     * This should be invoked when the API caller no longer needs the scanner.
     */
    override fun endCapture() {
        log(BARCODE_CAPTURE_TASK_NAME, "Ending capture", NimbusLogLevel.DEBUG)
        // The scanner activity is ended before the receiver is dropped. unregisterReceiver
        // tolerates a receiver that a result has already unregistered.
        BarcodeScannerActivityInstance.activity.endScan()
        unregisterReceiver()
    }

    private fun unregisterReceiver() {
        try {
            log(BARCODE_CAPTURE_TASK_NAME, "Unregistering receiver", NimbusLogLevel.DEBUG)
            context.unregisterReceiver(scannerReceiver)
        } catch (err: IllegalArgumentException) {
            log(BARCODE_CAPTURE_TASK_NAME, "IllegalArgumentException in endCapture(), ignoring: ${err.message}", NimbusLogLevel.DEBUG)
        }
    }

    /**
     * Starts the barcode scanner ui in the current mode.
     */
    private fun doBeginCapture(options: BarcodeScannerOptions?) {
        // isBulkMode must be set by the caller before this runs, because it picks both the task
        // name and the scanner mode.
        val taskName = if (isBulkMode) BULK_BARCODE_CAPTURE_TASK_NAME else BARCODE_CAPTURE_TASK_NAME
        nimbusTaskStarted(taskName)

        // Check to make sure the service is available.
        val result = serviceIsEnabled(mapOf("PluginTaskName" to taskName))
        if (!result.enabled) {
            captureFailed(serviceNotEnabled(context, result.error))
        } else {
            // Ensure the Options object provided by the caller is valid.
            barcodeScannerOptions = options ?: BarcodeScannerOptions()
            val invalidOptionFailure = validateBarcodeTypes(
                context,
                barcodeScannerOptions!!.barcodeTypes
            )
            // Invalid types end the task through captureFailed, and the scanner UI is never shown.
            if (invalidOptionFailure != null) {
                captureFailed(invalidOptionFailure)
                return
            }
            startScanner()
        }
    }

    private fun startScanner(isResume: Boolean = false) {
        val taskName = if (isBulkMode) BULK_BARCODE_CAPTURE_TASK_NAME else BARCODE_CAPTURE_TASK_NAME
        log(taskName, "Presenting the barcode scanner UI", NimbusLogLevel.DEBUG)

        val intentFilter = IntentFilter(BARCODE_SCANNER_RESULTS_ACTION)
        // Registering before the activity starts ensures no result broadcast is missed.
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        ContextCompat.registerReceiver(
            context,
            scannerReceiver,
            intentFilter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // A resume reuses the already running activity instead of launching a new one.
        if (isResume) {
            BarcodeScannerActivityInstance.activity.resumeScan()
        } else {
            // Only an explicit false disables the animation. Null or true keeps the default
            // transition.
            val forceOpaqueIntent = barcodeScannerOptions!!.presentWithAnimation == false
            val scannerIntent = BarcodeScannerActivity.getIntent(context.applicationContext,
                barcodeScannerOptions!!, isBulkMode)
            if (forceOpaqueIntent) {
                scannerIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            }
            context.startActivity(scannerIntent)
        }
    }

    /**
     * Invoked by the closure registered to our Intent when an error is detected.
     */
    private fun captureFailed(failure: BarcodeScannerFailure) {
        // Stop listening for scanner results.
        unregisterReceiver()
        // In bulk mode a failure hands the caller an empty array, never null.
        if (isBulkMode) {
            log(BULK_BARCODE_CAPTURE_TASK_NAME, failure.localizedMessage ?: failure.message, NimbusLogLevel.ERROR)
            nimbusTaskEnded(BULK_BARCODE_CAPTURE_TASK_NAME, null, failure)
            bulkCaptureCallback?.invoke(arrayOf<Barcode>(), failure)
        } else {
            log(BARCODE_CAPTURE_TASK_NAME, failure.localizedMessage ?: failure.message, NimbusLogLevel.ERROR)
            nimbusTaskEnded(BARCODE_CAPTURE_TASK_NAME, null, failure)
            captureCallback?.invoke(null, failure)
        }
    }

    /**
     * Invoked by the closure registered to our Intent when a/some barcode(s) have successfully been scanned.
     */
    private fun captureSucceeded(barcodes: Array<Barcode>) {
        // Stop listening for scanner results.
        unregisterReceiver()
        if (isBulkMode) {
            val barcodeTypes = mutableSetOf<String>()
            // A set removes duplicate type names. For example, 4 barcodes of 2 types log a size of
            // 4 and two names joined with ", ".
            barcodes.forEach { barcodeTypes.add(it.type.name) }
            val barcodeTypesCsv = barcodeTypes.joinToString()
            log(
                BULK_BARCODE_CAPTURE_TASK_NAME,
                "User successfully scanned ${barcodes.size} barcodes of types $barcodeTypesCsv",
                NimbusLogLevel.INFO
            )

            // In bulk mode the metric holds the CSV string. In single mode it holds the type value
            // itself.
            val metricsInfo = hashMapOf<String, Any>("barcode_type" to barcodeTypesCsv)
            nimbusTaskEnded(BULK_BARCODE_CAPTURE_TASK_NAME, metricsInfo, null)

            bulkCaptureCallback?.invoke(barcodes, null)
        } else {
            // Single mode reports only the first barcode, and any others are ignored. The receiver
            // never passes an empty array here.
            barcodes.firstOrNull()?.let { barcode ->
                log(
                    BARCODE_CAPTURE_TASK_NAME,
                    "User successfully scanned a barcode of type ${barcode.type}",
                    NimbusLogLevel.INFO
                )
                val metricsInfo = hashMapOf<String, Any>("barcode_type" to barcode.type)
                nimbusTaskEnded(BARCODE_CAPTURE_TASK_NAME, metricsInfo, null)
                captureCallback?.invoke(barcode, null)
            }
        }
    }

    companion object {
        /**
         * The task names for scanning a barcode.
         */
        const val BARCODE_CAPTURE_TASK_NAME = "BarcodeCapture"
        const val BULK_BARCODE_CAPTURE_TASK_NAME = "BulkBarcodeCapture"

        /**
         * The name of the [Intent] action this plugin will send to always indicate its final results.
         */
        const val BARCODE_SCANNER_RESULTS_ACTION = "com.salesforce.nimbus.plugin.barcodescanner.results"

        /**
         * The name of the [Intent] extra this plugin will use to indicate a failure.
         */
        const val EXTRA_FAILURE = "failure"

        /**
         * The name of the [Intent] extra this plugin will use to indicate successful barcode scans.
         */
        const val EXTRA_BARCODES = "barcodes"
    }
}
