/*
 * Converts between timeline milliseconds and canvas pixels, where zoom scales a base of 80 pixels
 * per second and scroll shifts the zero point.
 */
package com.calvonex.audiotimelineeditor.ui.timeline

import kotlin.math.roundToLong

object TimelineGeometry {
    const val BASE_PIXELS_PER_SECOND = 80f

    fun timeToX(timeMs: Long, zoom: Float, horizontalScrollMs: Long): Float {
        return ((timeMs - horizontalScrollMs).toFloat() / 1_000f) * pixelsPerSecond(zoom)
    }

    fun xToTimeMs(x: Float, zoom: Float, horizontalScrollMs: Long): Long {
        // Clamped at zero, so any point before time zero maps to 0 ms.
        return (horizontalScrollMs + ((x / pixelsPerSecond(zoom)) * 1_000f).roundToLong())
            .coerceAtLeast(0L)
    }

    fun deltaPixelsToMs(deltaX: Float, zoom: Float): Long {
        return ((deltaX / pixelsPerSecond(zoom)) * 1_000f).roundToLong()
    }

    fun pixelsPerSecond(zoom: Float): Float = zoom * BASE_PIXELS_PER_SECOND
}
