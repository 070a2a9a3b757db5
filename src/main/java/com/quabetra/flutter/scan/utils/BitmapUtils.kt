package com.quabetra.flutter.scan.utils

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Rect
import androidx.camera.core.ImageProxy

object BitmapUtils {
    /**
     * Turns a YUV_420_888 camera frame into an upright ARGB bitmap, turned clockwise by the frame's
     * rotation so that it matches the screen-oriented analysis size, and cut to cropRect (upright
     * pixels, clamped to the frame). Null for another format or a crop outside the frame.
     */
    fun imageProxyToBitmap(image: ImageProxy, cropRect: Rect): Bitmap? {
        if (image.format != ImageFormat.YUV_420_888 || image.planes.size < 3) {
            return null
        }
        val rotation = image.imageInfo.rotationDegrees
        val width = image.width
        val height = image.height
        val turned = rotation == 90 || rotation == 270
        val crop = Rect(cropRect)
        if (!crop.intersect(0, 0, if (turned) height else width, if (turned) width else height)) {
            return null
        }
        val (yPlane, uPlane, vPlane) = image.planes
        val pixels = IntArray(crop.width() * crop.height())
        for (row in 0 until crop.height()) {
            for (column in 0 until crop.width()) {
                val uprightX = crop.left + column
                val uprightY = crop.top + row
                // The frame pixel that the rotation brings to this upright position.
                val (x, y) = when (rotation) {
                    90 -> uprightY to height - 1 - uprightX
                    180 -> width - 1 - uprightX to height - 1 - uprightY
                    270 -> width - 1 - uprightY to uprightX
                    else -> uprightX to uprightY
                }
                val luma = sample(yPlane, x, y)
                val u = sample(uPlane, x / 2, y / 2) - 128
                val v = sample(vPlane, x / 2, y / 2) - 128
                val r = (luma + 1.402 * v).toInt().coerceIn(0, 255)
                val g = (luma - 0.344136 * u - 0.714136 * v).toInt().coerceIn(0, 255)
                val b = (luma + 1.772 * u).toInt().coerceIn(0, 255)
                pixels[row * crop.width() + column] = (0xff shl 24) or (r shl 16) or (g shl 8) or b
            }
        }
        return Bitmap.createBitmap(pixels, crop.width(), crop.height(), Bitmap.Config.ARGB_8888)
    }

    private fun sample(plane: ImageProxy.PlaneProxy, x: Int, y: Int): Int =
        plane.buffer.get(y * plane.rowStride + x * plane.pixelStride).toInt() and 0xff
}
