/*
 * Draws a fixed-height time ruler with one labelled tick per second, a shorter tick halfway
 * between each pair, marker lines and the playhead, all placed through TimelineGeometry using the
 * current zoom and horizontal scroll. A tap or quick drag on the ruler seeks: on release the
 * playhead moves to the time under the finger. A press held past the long-press timeout, once it
 * has moved at least the touch slop sideways, pans the view instead and never seeks. Drawing reads
 * the parameters directly, while the gesture code reads the remembered holders.
 */
package com.calvonex.audiotimelineeditor.ui.timeline

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlin.math.abs

/**
 * The caller owns the playhead and scroll state: the ruler only reports changes through the two
 * callbacks and redraws from the new values it is given.
 */
@Composable
fun TimelineRuler(
    zoom: Float,
    horizontalScrollMs: Long,
    playheadMs: Long,
    markerPositionsMs: List<Long> = emptyList(),
    onPlayheadChange: (Long) -> Unit,
    onHorizontalPanMs: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    val background = Color(0xFF101820)
    val majorTick = Color(0xFF91A2AF)
    val minorTick = Color(0xFF4A5B68)
    // The gesture block never restarts, so a pan keeps going as the scroll changes; it reads these
    // holders for the latest zoom, scroll and callbacks.
    val currentZoom by rememberUpdatedState(zoom)
    val currentHorizontalScrollMs by rememberUpdatedState(horizontalScrollMs)
    val currentOnPlayheadChange by rememberUpdatedState(onPlayheadChange)
    val currentOnHorizontalPanMs by rememberUpdatedState(onHorizontalPanMs)

    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(28.dp)
            .testTag(TimelineTestTags.TIMELINE_RULER)
            .background(background)
            .pointerInput(Unit) {
                awaitEachGesture {
                    // Accepting an already consumed down lets the ruler react even when another
                    // handler claimed the press first.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    var totalDx = 0f
                    var horizontalPanMode = false
                    // Starts at the down position so a gesture whose pointer vanishes without a
                    // final position still seeks where it began.
                    var releaseX = down.position.x
                    var pointer = awaitPointerEvent()
                    while (true) {
                        val change = pointer.changes.firstOrNull { it.id == down.id }
                        // The gesture ends when the tracked pointer lifts or is no longer
                        // reported.
                        if (change == null || !change.pressed) {
                            releaseX = change?.position?.x ?: releaseX
                            break
                        }
                        val dx = change.positionChange().x
                        // Signed sum, so drifting right then left by the same amount cancels out
                        // and never reaches the touch slop.
                        totalDx += dx
                        val elapsed = change.uptimeMillis - down.uptimeMillis
                        // After a long press with enough horizontal travel, the gesture pans instead of seeking.
                        if (elapsed >= viewConfiguration.longPressTimeoutMillis && abs(totalDx) >= viewConfiguration.touchSlop) {
                            // Once set, pan mode stays on for the rest of the gesture even if the
                            // finger returns to its start.
                            horizontalPanMode = true
                        }
                        if (horizontalPanMode) {
                            val deltaMs =
                                -TimelineGeometry.deltaPixelsToMs(dx, currentZoom)
                            if (deltaMs != 0L) currentOnHorizontalPanMs(deltaMs)
                            // Consumed only while panning, so other handlers still see unpanned
                            // moves.
                            change.consume()
                        }
                        pointer = awaitPointerEvent()
                    }

                    if (!horizontalPanMode) {
                        // Clamping keeps a release outside the ruler from seeking past either
                        // visible edge.
                        val clicked = releaseX.coerceIn(0f, size.width.toFloat())
                        val timeMs = TimelineGeometry
                            .xToTimeMs(clicked, currentZoom, currentHorizontalScrollMs)
                            .coerceAtLeast(0L)
                        currentOnPlayheadChange(timeMs)
                    }
                }
            },
    ) {
        val pixelsPerSecond = TimelineGeometry.pixelsPerSecond(zoom)
        // Whole seconds truncated from the scroll, so the first tick may sit slightly left of the
        // view.
        val startSec = (horizontalScrollMs / 1_000L).toInt()
        // Three extra seconds cover that truncated start and the partial second at the right edge.
        val visibleSeconds = (size.width / pixelsPerSecond).toInt() + 3
        val textPaint = android.graphics.Paint().apply {
            isAntiAlias = true
            textSize = 12f
            color = android.graphics.Color.rgb(220, 229, 235)
        }

        for (second in startSec..(startSec + visibleSeconds)) {
            val timeMs = second * 1_000L
            val x = TimelineGeometry.timeToX(timeMs, zoom, horizontalScrollMs)
            drawLine(
                color = majorTick,
                start = Offset(x, size.height * 0.42f),
                end = Offset(x, size.height),
                strokeWidth = 2f,
            )
            // Half-second tick, placed half a second's pixel width to the right of the major tick.
            drawLine(
                color = minorTick,
                start = Offset(x + pixelsPerSecond / 2f, size.height * 0.68f),
                end = Offset(x + pixelsPerSecond / 2f, size.height),
                strokeWidth = 1f,
            )
            drawContext.canvas.nativeCanvas.drawText(
                if (second < 60) "${second}s" else String.format("%02d:%02d.0", second / 60, second % 60),
                x + 2f,
                10f,
                textPaint,
            )
        }

        markerPositionsMs.forEach { markerMs ->
            val x = TimelineGeometry.timeToX(markerMs, zoom, horizontalScrollMs)
            // Markers outside the drawn width are skipped.
            if (x in 0f..size.width) {
                drawLine(
                    color = minorTick,
                    start = Offset(x, 0f),
                    end = Offset(x, size.height),
                    strokeWidth = 2f,
                )
                drawCircle(majorTick, radius = 2.5f, center = Offset(x, 3f))
            }
        }

        val playheadX = TimelineGeometry.timeToX(playheadMs, zoom, horizontalScrollMs)
        // The playhead is drawn only while it lies within the visible width.
        if (playheadX in 0f..size.width) {
            drawLine(
                color = TimelinePlayheadColor,
                start = Offset(playheadX, 9f),
                end = Offset(playheadX, size.height),
                strokeWidth = TimelinePlayheadStrokeWidth,
            )
            // A 16-pixel-wide pentagon whose point at y = 12 sits just below where the playhead
            // line starts at y = 9.
            val head = Path().apply {
                moveTo(playheadX - 8f, 1f)
                lineTo(playheadX + 8f, 1f)
                lineTo(playheadX + 8f, 6f)
                lineTo(playheadX, 12f)
                lineTo(playheadX - 8f, 6f)
                close()
            }
            drawPath(head, color = TimelinePlayheadColor)
        }
    }
}
