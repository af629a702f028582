/*
 * Gives typed access to every view of the scanner layout. inflate builds the layout with no parent
 * and hands its root to bind. bind looks up each view by id and passes the views to the private
 * constructor in parameter order. Binding fails at once on a mismatch: a root that is not a
 * ConstraintLayout throws ClassCastException, and a missing id throws NullPointerException through
 * !!. The layout and this class must therefore change together.
 */
package com.salesforce.nimbus.plugin.barcodescanner.databinding

import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import com.salesforce.nimbus.plugin.barcodescanner.BarcodeBoundingBoxView
import com.salesforce.nimbus.plugin.barcodescanner.CameraPreviewView
import com.salesforce.nimbus.plugin.barcodescanner.R

/** View binding of layout/barcode_scanner_activity.xml. */
class BarcodeScannerActivityBinding private constructor(
    val root: ConstraintLayout,
    val barcodeBoundingBox: BarcodeBoundingBoxView,
    val bulkItems: TextView,
    val bulkResultSection: LinearLayout,
    val clearButton: Button,
    val closeButton: ImageButton,
    val confirmButton: Button,
    val customUiWebview: WebView,
    val doneButton: Button,
    val firebaseMlLoadingIndicator: ProgressBar,
    val frozenFrame: ImageView,
    val itemsCount: TextView,
    val previewView: CameraPreviewView,
    val previewViewWrapper: CardView,
    val scanSuccessIndicator: ImageView,
    val scannerSection: ConstraintLayout,
    val statusText: TextView
) {
    companion object {
        /**
         * Inflates without attaching to a parent, so the caller has to put root into its window
         * itself, for example with setContentView.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = bind(inflater.inflate(R.layout.barcode_scanner_activity, null, false))

        /**
         * The arguments are positional, so a view added to the layout needs its parameter and its
         * lookup at the same position.
         */
        @JvmStatic
        fun bind(rootView: View): BarcodeScannerActivityBinding = BarcodeScannerActivityBinding(
            rootView as ConstraintLayout,
            rootView.findViewById(R.id.barcodeBoundingBox)!!,
            rootView.findViewById(R.id.bulkItems)!!,
            rootView.findViewById(R.id.bulkResultSection)!!,
            rootView.findViewById(R.id.clearButton)!!,
            rootView.findViewById(R.id.closeButton)!!,
            rootView.findViewById(R.id.confirmButton)!!,
            rootView.findViewById(R.id.customUiWebview)!!,
            rootView.findViewById(R.id.doneButton)!!,
            rootView.findViewById(R.id.firebaseMlLoadingIndicator)!!,
            rootView.findViewById(R.id.frozenFrame)!!,
            rootView.findViewById(R.id.itemsCount)!!,
            rootView.findViewById(R.id.previewView)!!,
            rootView.findViewById(R.id.previewViewWrapper)!!,
            rootView.findViewById(R.id.scanSuccessIndicator)!!,
            rootView.findViewById(R.id.scannerSection)!!,
            rootView.findViewById(R.id.statusText)!!
        )
    }
}
