/*
 * Runs one camera at a time. setCamera stops the current camera and replaces it, startScan starts
 * it with the analyzer, and the observed lifecycle's stop event stops it.
 */
package com.salesforce.nimbus.plugin.barcodescanner

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.camera.core.ImageAnalysis
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import device.camera.ImageFileCamera

/**
 * The scanner's camera: once [startScan] is called, the chosen camera's frames go to the analyzer
 * until the observed lifecycle stops.
 */
class CameraPreviewView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs), DefaultLifecycleObserver {
    /**
     * Starts on the back camera, because the boolean is true only for FRONT in setCamera.
     */
    private var camera = ImageFileCamera(context, false)

    /**
     * A null facing, like BACK, picks the back camera; the old camera is stopped before it is
     * replaced.
     */
    fun setCamera(cameraFacing: CameraFacing?) {
        camera.stop()
        camera = ImageFileCamera(context, cameraFacing == CameraFacing.FRONT)
    }

    fun startScan(owner: LifecycleOwner, analyzer: ImageAnalysis.Analyzer) {
        camera.start(analyzer::analyze)
    }

    override fun onStop(owner: LifecycleOwner) {
        camera.stop()
    }
}
