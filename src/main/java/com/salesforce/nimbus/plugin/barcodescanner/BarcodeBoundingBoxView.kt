/*
 * Draws one closed outline over the camera preview. updateCorners rebuilds the path and asks for a
 * redraw, clear empties the path, and onDraw strokes whatever path is current.
 */
package com.salesforce.nimbus.plugin.barcodescanner

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.util.AttributeSet
import android.view.View
import androidx.camera.core.ImageProxy

/** Outlines a detected barcode: its corner points, scaled from the frame to this view. */
class BarcodeBoundingBoxView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {
    private val path = Path()
    private val paint = Paint().apply {
        style = Paint.Style.STROKE
        // The stroke width is in pixels, so it does not scale with screen density.
        strokeWidth = 6f
        color = 0xFF00C853.toInt()
    }

    fun updateCorners(corners: Array<Point>, imageProxy: ImageProxy) {
        // Each axis is scaled on its own. Example: a 1080 px wide view over a 640 px frame gives
        // scaleX 1.6875, so x 320 maps to 540.
        val scaleX = width.toFloat() / imageProxy.width
        val scaleY = height.toFloat() / imageProxy.height
        path.reset()
        // The first corner starts the path and each later one extends it; an empty array leaves
        // the path empty.
        corners.forEachIndexed { index, corner ->
            if (index == 0) path.moveTo(corner.x * scaleX, corner.y * scaleY) else path.lineTo(corner.x * scaleX, corner.y * scaleY)
        }
        path.close()
        // invalidate only schedules onDraw, and it must be called on the UI thread.
        invalidate()
    }

    fun clear() {
        path.reset()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawPath(path, paint)
    }
}
