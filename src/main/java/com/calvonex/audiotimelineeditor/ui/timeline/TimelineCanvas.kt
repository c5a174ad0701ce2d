/*
 * Draws a timeline strip in Compose with thin vertical grid lines one second apart and a red
 * playhead line. Both drawing and tap handling go through TimelineGeometry, so pixels and
 * milliseconds use the same mapping. A tap is converted back into milliseconds and passed to
 * onTimelineTap. The caller owns the playhead, zoom and scroll values and must supply new ones to
 * move the view.
 */
package com.calvonex.audiotimelineeditor.ui.timeline

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag

@Composable
fun TimelineCanvas(
    playheadMs: Long,
    zoom: Float,
    horizontalScrollMs: Long,
    onTimelineTap: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    val backgroundColor = MaterialTheme.colorScheme.surface
    val gridColor = MaterialTheme.colorScheme.outlineVariant

    Canvas(
        modifier = modifier
            .fillMaxSize()
            .testTag(TimelineTestTags.TIMELINE_CANVAS)
            .background(backgroundColor)
            .pointerInput(zoom, horizontalScrollMs) {
                // Keyed on zoom and scroll so taps map with current values; at zoom 1 and scroll
                // 2000 ms, a tap at x 40 gives 2500 ms.
                detectTapGestures { position ->
                    onTimelineTap(
                        TimelineGeometry.xToTimeMs(
                            x = position.x,
                            zoom = zoom,
                            horizontalScrollMs = horizontalScrollMs,
                        ),
                    )
                }
            },
    ) {
        val pixelsPerSecond = TimelineGeometry.pixelsPerSecond(zoom)
        // Integer division rounds the scroll down to a whole second, so the first grid line may
        // sit left of x 0.
        val firstVisibleSecond = (horizontalScrollMs / 1_000L).toInt()
        // Counts the whole seconds that fit in the width, plus three spare lines to cover the
        // right edge; a width of 400 at zoom 1 adds 5 + 3.
        val lastVisibleSecond = (firstVisibleSecond + (size.width / pixelsPerSecond).toInt() + 3)

        for (second in firstVisibleSecond..lastVisibleSecond) {
            val timeMs = second * 1_000L
            val x = TimelineGeometry.timeToX(
                timeMs = timeMs,
                zoom = zoom,
                horizontalScrollMs = horizontalScrollMs,
            )
            drawLine(
                color = gridColor,
                start = Offset(x, 0f),
                end = Offset(x, size.height),
                strokeWidth = 1f,
            )
        }

        val playheadX = TimelineGeometry.timeToX(
            timeMs = playheadMs,
            zoom = zoom,
            horizontalScrollMs = horizontalScrollMs,
        )
        // The playhead is drawn only when it falls within the visible width.
        if (playheadX in 0f..size.width) {
            drawLine(
                color = Color.Red,
                start = Offset(playheadX, 0f),
                end = Offset(playheadX, size.height),
                strokeWidth = 3f,
            )
        }
    }
}
