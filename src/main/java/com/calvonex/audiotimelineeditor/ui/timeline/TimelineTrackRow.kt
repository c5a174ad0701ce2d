/*
 * Renders one timeline track as a Compose lane and routes its touch input. TimelineViewport wraps
 * a Box holding a Canvas, a "Track-N" label and, while a drag preview exists, an empty tagged Box.
 * The Canvas paints, in order: the lane background, each clip (body, waveform, outline, fades,
 * volume envelope, trim handles), the drag ghost, the lane outline with its accent bar, and the
 * playhead last. Pointer input goes to detectTimelineTrackGestures, which reads zoom, scroll,
 * selection and callbacks through rememberUpdatedState holders. Each waveform column maps pixels
 * to source-time ratios, reduces peaks with waveformAmplitudeForRange, reshapes them with
 * waveformDisplayAmplitude, then smooths them into one closed path.
 */
package com.calvonex.audiotimelineeditor.ui.timeline

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.calvonex.audiotimelineeditor.model.Clip
import com.calvonex.audiotimelineeditor.model.Track
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * Colour of the playhead line, which is drawn only when its x position falls inside the lane's
 * width.
 */
val TimelinePlayheadColor = Color(0xFFE53935)

/**
 * Playhead stroke width in canvas pixels, not dp, because drawLine in a DrawScope takes raw
 * pixels.
 */
const val TimelinePlayheadStrokeWidth = 3.5f

/**
 * Lane outline width in pixels when the track is selected or is the drop target; otherwise the
 * outline is 1.2 px.
 */
const val SelectedTrackOutlineWidth = 4f

/**
 * Lane fill for a selected track, used only when the track is not also the drag drop target,
 * because that case is checked first.
 */
val SelectedTrackBackgroundColor = Color(0xFF0F4054)

/**
 * Outline colour for a selected track; the drop-target outline takes precedence over it in the
 * stroke selection below.
 */
val SelectedTrackOutlineColor = Color(0xFF00C8F0)

@Composable
fun TimelineTrackRow(
    /** Дорожка с клипами. */
    track: Track,

    /** Номер дорожки. */
    trackNumber: Int,

    /** Выделена ли дорожка. */
    isTrackSelected: Boolean,

    /** Id выделенного клипа в этой дорожке (если есть). */
    selectedClipId: String?,

    /** Масштаб таймлайна. */
    zoom: Float,

    /** Горизонтальное смещение, мс. */
    horizontalScrollMs: Long,

    /** Позиция плейхеда, мс. */
    playheadMs: Long,

    /** Выделить дорожку. */
    onTrackSelect: () -> Unit,

    /** Выделить клип (по тапу). */
    onClipSelect: (String) -> Unit,

    /** Начало drag клипа. */
    onClipMoveStart: () -> Unit,

    /** Обновить позицию клипа во время drag. */
    onClipMove: (String, Long) -> Unit,

    /** Конец drag клипа. */
    onClipMoveEnd: (String, Long) -> Unit,

    /** Начало trim. */
    onClipTrimStart: () -> Unit,

    /** Trim левого края клипа. */
    onClipTrimLeft: (String, Long, Boolean) -> Unit,

    /** Trim правого края клипа. */
    onClipTrimRight: (String, Long, Boolean) -> Unit,

    /** Можно ли переместить клип на дорожку выше. */
    canMoveClipUp: Boolean,

    /** Можно ли переместить клип на дорожку ниже. */
    canMoveClipDown: Boolean,

    /** Переместить клип в соседнюю дорожку. */
    onClipMoveToAdjacentTrack: (String, Int) -> Unit,

    /** Id клипа, который сейчас перетаскивается (сделать его полупрозрачным). */
    draggingClipId: String?,

    /** Призрачный клип-превью в этой дорожке. */
    dragPreviewClip: Clip?,

    /** Подсветить эту дорожку как drop-цель для текущего превью. */
    dragPreviewTarget: Boolean,

    /** Обновление превью во время вертикального drag. */
    onVerticalDragPreview: (String, Int) -> Unit,

    /** Очистить превью в конце drag. */
    onDragPreviewEnd: () -> Unit,

    /** Горизонтальный пан, мс. */
    onHorizontalPanMs: (Long) -> Unit,
) {
    // Актуальные значения для долгоживущего обработчика жестов.
    val currentTrack by rememberUpdatedState(track)
    // The gesture coroutine is keyed only on track.id and the two move flags, so it outlives other
    // recompositions. Its lambdas read these holders to see the latest values and callbacks
    // instead of the ones captured at start.
    val currentZoom by rememberUpdatedState(zoom)
    val currentHorizontalScrollMs by rememberUpdatedState(horizontalScrollMs)
    val currentSelectedClipId by rememberUpdatedState(selectedClipId)
    val currentOnTrackSelect by rememberUpdatedState(onTrackSelect)
    val currentOnClipSelect by rememberUpdatedState(onClipSelect)
    val currentOnClipMoveStart by rememberUpdatedState(onClipMoveStart)
    val currentOnClipMove by rememberUpdatedState(onClipMove)
    val currentOnClipMoveEnd by rememberUpdatedState(onClipMoveEnd)
    val currentOnClipTrimStart by rememberUpdatedState(onClipTrimStart)
    val currentOnClipTrimLeft by rememberUpdatedState(onClipTrimLeft)
    val currentOnClipTrimRight by rememberUpdatedState(onClipTrimRight)
    val currentOnClipMoveToAdjacentTrack by rememberUpdatedState(onClipMoveToAdjacentTrack)
    val currentOnVerticalDragPreview by rememberUpdatedState(onVerticalDragPreview)
    val currentOnDragPreviewEnd by rememberUpdatedState(onDragPreviewEnd)
    val currentOnHorizontalPanMs by rememberUpdatedState(onHorizontalPanMs)

    // Only the outline and clip edge colours depend on the system theme; lane, clip and label
    // fills are fixed.
    val systemDark = isSystemInDarkTheme()
    // Drop-target highlighting is checked before selection, so a selected track under a drag
    // preview shows the drop-target background.
    val laneBg = when {
        dragPreviewTarget -> Color(0xFF1D3140)
        isTrackSelected -> SelectedTrackBackgroundColor
        else -> Color(0xFF121920)
    }
    val stroke = when {
        dragPreviewTarget -> if (systemDark) Color(0xFF6EE4FF) else Color(0xFF007EA7)
        isTrackSelected -> SelectedTrackOutlineColor
        else -> if (systemDark) Color(0xFF4A5860) else Color(0xFFB5C0C7)
    }
    val clipFill = Color(0xFF17222C)
    val clipFillSelected = Color(0xFF1E536B)
    // Parity alternates waveform hues between neighbouring tracks. For negative numbers Kotlin's %
    // yields -1, so an odd negative trackNumber counts as even here.
    val oddTrack = trackNumber % 2 == 1
    val waveIdle = if (oddTrack) Color(0xFF58B96A) else Color(0xFF5A97E5)
    val waveSelected = if (oddTrack) Color(0xFF7AD989) else Color(0xFF82B8FF)
    val edgeIdle = if (systemDark) Color(0xFF7E949E) else Color(0xFF78909C)
    val edgeSelected = if (systemDark) Color(0xFF5DDCFF) else Color(0xFF006B91)
    val labelColor = Color(0xFFD7E0E6)

    // The viewport receives the raw zoom, scroll and pan callback, while the gesture handler
    // inside reads them through the updated-state holders above.
    TimelineViewport(
        zoom = zoom,
        horizontalScrollMs = horizontalScrollMs,
        onHorizontalPanMs = onHorizontalPanMs,
    ) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {

    // The test tag, background and pointer handler all sit on the Canvas, so gestures are
    // hit-tested against the full lane area, not only clip rectangles.
    Canvas(
        modifier = Modifier
            .fillMaxSize()
            .testTag(TimelineTestTags.trackViewport(track.id))
            .background(laneBg)
            .pointerInput(track.id, canMoveClipUp, canMoveClipDown) {
                // Changing track.id, or a move flag after a track is added, removed or reordered,
                // cancels any gesture in progress and restarts detection with the new flags.
                detectTimelineTrackGestures(
                    canMoveClipUp = canMoveClipUp,
                    canMoveClipDown = canMoveClipDown,
                    track = { currentTrack },
                    zoom = { currentZoom },
                    horizontalScrollMs = { currentHorizontalScrollMs },
                    selectedClipId = { currentSelectedClipId },
                    onTrackSelect = { currentOnTrackSelect() },
                    onClipSelect = { clipId -> currentOnClipSelect(clipId) },
                    onHorizontalPanMs = { deltaMs -> currentOnHorizontalPanMs(deltaMs) },
                    onClipMoveStart = { currentOnClipMoveStart() },
                    onVerticalDragPreview = { clipId, direction -> currentOnVerticalDragPreview(clipId, direction) },
                    onClipTrimStart = { currentOnClipTrimStart() },
                    onClipTrimLeft = { clipId, ms, flag -> currentOnClipTrimLeft(clipId, ms, flag) },
                    onClipTrimRight = { clipId, ms, flag -> currentOnClipTrimRight(clipId, ms, flag) },
                    onClipMove = { clipId, ms -> currentOnClipMove(clipId, ms) },
                    onDragPreviewEnd = { currentOnDragPreviewEnd() },
                    onClipMoveEnd = { clipId, ms -> currentOnClipMoveEnd(clipId, ms) },
                    onClipMoveToAdjacentTrack = { clipId, direction -> currentOnClipMoveToAdjacentTrack(clipId, direction) },
                )
            },
    ) {
        // Each clip's x comes from timeToX, and its width is its duration in seconds times pixels
        // per second; for example, 2500 ms at 100 px/s gives 250 px. The body occupies the middle
        // half of the lane height, from 25% to 75%.
        track.clips.forEach { clip ->
                val x = TimelineGeometry.timeToX(clip.timelineStartMs, zoom, horizontalScrollMs)
                val width = clip.durationMs / 1000f * TimelineGeometry.pixelsPerSecond(zoom)

                val isSelected = clip.id == selectedClipId
                val fill = if (isSelected) clipFillSelected else clipFill
                val wave = if (isSelected) waveSelected else waveIdle
                val edge = if (isSelected) edgeSelected else edgeIdle

                // The clip being dragged is drawn at 0.45 alpha, and this factor is multiplied
                // into every colour of that clip below, including waveform and envelope.
                val alpha = if (clip.id == draggingClipId) 0.45f else 1f
                val fillColor = fill.copy(alpha = alpha)
                drawRect(
                    color = fillColor,
                    topLeft = Offset(x, size.height * 0.25f),
                    size = Size(width, size.height * 0.5f),
                )

                // The waveform is skipped for clips without peaks or narrower than 2 px, where
                // individual columns would not be visible.
                if (clip.waveformPeaks.isNotEmpty() && width > 2f) {
                    val top = size.height * 0.25f
                    val bottom = size.height * 0.75f
                    val centerY = (top + bottom) / 2f
                    // Peak amplitude reaches 47% of the body height on each side of centre, so
                    // even a full-scale column stays slightly inside the 50% body.
                    val amplitudeMax = (bottom - top) * 0.47f
                    val peaks = clip.waveformPeaks
                    // localLeft and localRight clip the waveform to the visible part of the clip.
                    // For example, with x = -50, width = 300 and a 200 px canvas, they give 50 and
                    // 250, which covers canvas pixels 0 through 200.
                    val localLeft = max(0f, -x)
                    val localRight = min(width, size.width - x)
                    if (localRight > localLeft) {
                        // A faint centre line is drawn across the visible span, so silent
                        // stretches whose amplitude rounds to zero still show where the clip's
                        // audio sits.
                        drawLine(
                            color = wave.copy(alpha = 0.11f * alpha),
                            start = Offset(x + localLeft, centerY),
                            end = Offset(x + localRight, centerY),
                            strokeWidth = 1f,
                        )
                        // Peaks cover the whole source, so ratios are taken against the larger of
                        // the recorded source length and sourceOutMs. The floor of 1 ms keeps the
                        // division below from being by zero.
                        val sourceDurationMs = max(
                            clip.waveformSourceDurationMs,
                            clip.sourceOutMs,
                        ).coerceAtLeast(1L)
                        // Columns are 1.6 px apart. A 160 px visible span gives barCount 100 and
                        // therefore 101 sample points, and any span yields at least one bar.
                        val sampleStepPx = 1.6f
                        val barCount = ((localRight - localLeft) / sampleStepPx)
                            .toInt()
                            .coerceAtLeast(1)
                        val positions = FloatArray(barCount + 1)
                        val displayAmplitudes = FloatArray(barCount + 1)
                        // The last point is pinned to localRight so the path ends exactly at the
                        // visible edge, even when the span is not a multiple of the step.
                        for (index in 0..barCount) {
                            val leftPx = if (index == barCount) {
                                localRight
                            } else {
                                min(localRight, localLeft + index * sampleStepPx)
                            }
                            // Each sampling window is 2.16 px wide, wider than the 1.6 px step, so
                            // neighbouring windows overlap and no peak falls between two columns.
                            val rightPx = min(localRight, leftPx + 2.16f)
                            // Pixel ratios within the clip become source times as sourceInMs plus
                            // that share of durationMs, and then ratios of the full source. For
                            // example, sourceInMs 1000, durationMs 2000 and leftRatio 0.5 give
                            // 2000 ms; against a 4000 ms source that is 0.5.
                            val leftRatio = (leftPx / width).coerceIn(0f, 1f)
                            val rightRatio = (rightPx / width).coerceIn(0f, 1f)
                            val leftSourceMs = clip.sourceInMs +
                                (clip.durationMs * leftRatio).toLong()
                            val rightSourceMs = clip.sourceInMs +
                                (clip.durationMs * rightRatio).toLong()
                            val leftSourceRatio =
                                (leftSourceMs.toFloat() / sourceDurationMs)
                                    .coerceIn(0f, 1f)
                            val rightSourceRatio =
                                (rightSourceMs.toFloat() / sourceDurationMs)
                                    .coerceIn(0f, 1f)
                            positions[index] = leftPx
                            displayAmplitudes[index] = waveformDisplayAmplitude(
                                waveformAmplitudeForRange(
                                    peaks = peaks,
                                    startRatio = leftSourceRatio,
                                    endRatio = rightSourceRatio,
                                ),
                            )
                        }

                        // Сглаживание с соседними отсчётами.
                        val smoothedAmplitudes = FloatArray(displayAmplitudes.size)
                        // This is a three-tap average with weights 0.62, 0.19 and 0.19, which sum
                        // to 1. At either end the missing neighbour is replaced by the current
                        // value, so edge values are not pulled toward zero.
                        for (index in displayAmplitudes.indices) {
                            val current = displayAmplitudes[index]
                            smoothedAmplitudes[index] =
                                (
                                    current * 0.62f +
                                        (if (index > 0) displayAmplitudes[index - 1] else current) * 0.19f +
                                        (if (index < barCount) displayAmplitudes[index + 1] else current) * 0.19f
                                    ).coerceIn(0f, 1f)
                        }

                        // The top edge is traced left to right and the bottom edge right to left,
                        // then the path is closed. This forms one filled shape, mirrored around
                        // centerY.
                        val waveformPath = Path()
                        for (index in 0..barCount) {
                            val px = x + positions[index]
                            val ampTop = centerY - smoothedAmplitudes[index] * amplitudeMax
                            if (index == 0) {
                                waveformPath.moveTo(px, ampTop)
                            } else {
                                waveformPath.lineTo(px, ampTop)
                            }
                        }
                        for (index in barCount downTo 0) {
                            val px = x + positions[index]
                            val ampBottom = centerY + smoothedAmplitudes[index] * amplitudeMax
                            waveformPath.lineTo(px, ampBottom)
                        }
                        waveformPath.close()
                        drawPath(
                            path = waveformPath,
                            color = wave.copy(alpha = 0.95f * alpha),
                        )
                    }
                }

                // The outline is drawn after the waveform so it stays visible over it, and it is
                // thicker when the clip is selected.
                val edgeColor = edge.copy(alpha = alpha)
                drawRect(
                    color = edgeColor,
                    topLeft = Offset(x, size.height * 0.25f),
                    size = Size(width, size.height * 0.5f),
                    style = Stroke(width = if (isSelected) 3.5f else 1.5f),
                )

                // The fade-in line rises from the bottom-left corner to the top at fadeWidth. For
                // example, a 500 ms fade on a 2000 ms, 300 px clip spans 75 px. The durationMs
                // check avoids dividing by zero.
                val top = size.height * 0.25f
                val bottom = size.height * 0.75f
                if (clip.fadeInMs > 0L && clip.durationMs > 0L) {
                    val fadeWidth = (clip.fadeInMs.toFloat() / clip.durationMs) * width
                    drawLine(
                        color = edge.copy(alpha = alpha),
                        start = Offset(x, bottom),
                        end = Offset(x + fadeWidth, top),
                        strokeWidth = 2f,
                    )
                }
                // The fade-out line mirrors the fade-in, falling from the top at width minus
                // fadeWidth down to the clip's bottom-right corner.
                if (clip.fadeOutMs > 0L && clip.durationMs > 0L) {
                    val fadeWidth = (clip.fadeOutMs.toFloat() / clip.durationMs) * width
                    drawLine(
                        color = edge.copy(alpha = alpha),
                        start = Offset(x + width - fadeWidth, top),
                        end = Offset(x + width, bottom),
                        strokeWidth = 2f,
                    )
                }

                // Keyframes are sorted by position so the envelope is drawn left to right. Their x
                // is measured from the clip start. Gain is halved and clamped, so gain 0 sits at
                // the bottom, 1 at mid-height, and 2 or more at the top.
                if (clip.volumeKeyframes.isNotEmpty() && clip.durationMs > 0L) {
                    val envelope = clip.volumeKeyframes
                        .sortedBy { it.positionMs }
                        .map { keyframe ->
                            val px = x + (keyframe.positionMs.toFloat() / clip.durationMs) * width
                            val py = bottom - (keyframe.gain / 2f).coerceIn(0f, 1f) * (bottom - top)
                            Offset(px, py)
                        }
                    // Consecutive keyframes are joined by segments, so a single keyframe produces
                    // only its dot and no line.
                    envelope.zipWithNext().forEach { (from, to) ->
                        drawLine(
                            color = edge.copy(alpha = 0.9f * alpha),
                            start = from,
                            end = to,
                            strokeWidth = 2f,
                        )
                    }
                    envelope.forEach { center ->
                        drawCircle(
                            color = edge.copy(alpha = alpha),
                            radius = 4f,
                            center = center,
                        )
                    }
                }

                // Trim handles appear only on the selected clip and are hidden while that clip is
                // being dragged. They are 12 px wide rounded bars centred on each clip edge, inset
                // 4 px from the lane's top and bottom.
                if (clip.id == selectedClipId && clip.id != draggingClipId) {
                    val radius = CornerRadius(12f, 12f)
                    val startHandleCenter = x
                    val endHandleCenter = x + width

                    // Левый ручку
                    drawRoundRect(
                        color = edge,
                        topLeft = Offset(x = startHandleCenter - 6f, y = 4f),
                        size = Size(width = 12f, height = size.height - 8f),
                        cornerRadius = radius,
                    )

                    // Правый ручку
                    drawRoundRect(
                        color = edge,
                        topLeft = Offset(x = endHandleCenter - 6f, y = 4f),
                        size = Size(width = 12f, height = size.height - 8f),
                        cornerRadius = radius,
                    )

                    // Each handle gets two 8 px knobs, placed 12 px from the lane's top and bottom
                    // edges.
                    drawCircle(color = edge, radius = 8f, center = Offset(x = startHandleCenter, y = 12f))
                    drawCircle(color = edge, radius = 8f, center = Offset(x = startHandleCenter, y = size.height - 12f))
                    drawCircle(color = edge, radius = 8f, center = Offset(x = endHandleCenter, y = 12f))
                    drawCircle(color = edge, radius = 8f, center = Offset(x = endHandleCenter, y = size.height - 12f))
                }
        }

        // The ghost uses the same time-to-pixel mapping as real clips but spans the lane height
        // minus 8 px per side. This makes it taller than clip bodies so it reads as the drop
        // position.
        dragPreviewClip?.let { ghost ->
            val gx = TimelineGeometry.timeToX(ghost.timelineStartMs, zoom, horizontalScrollMs)
            val gw = ghost.durationMs / 1000f * TimelineGeometry.pixelsPerSecond(zoom)
            drawRect(
                color = clipFillSelected.copy(alpha = 0.48f),
                topLeft = Offset(gx, 8f),
                size = Size(gw, size.height - 16f),
            )
            drawRect(
                color = edgeSelected.copy(alpha = 0.85f),
                topLeft = Offset(gx, 8f),
                size = Size(gw, size.height - 16f),
                style = Stroke(width = 3f),
            )
        }

        // The lane outline is painted after the clips so clips never cover it. Its alpha and width
        // rise together when the track is selected or is the drop target.
        drawRect(
            color = stroke.copy(alpha = if (isTrackSelected || dragPreviewTarget) 0.95f else 0.65f),
            topLeft = Offset.Zero,
            size = size,
            style = Stroke(
                width = if (isTrackSelected || dragPreviewTarget) SelectedTrackOutlineWidth else 1.2f,
            ),
        )

        // An extra 8 px solid bar on the left edge marks the selected or drop-target lane.
        if (isTrackSelected || dragPreviewTarget) {
            drawRect(
                color = stroke.copy(alpha = 0.95f),
                topLeft = Offset.Zero,
                size = Size(8f, size.height),
            )
        }

        // The playhead is drawn last so it sits above everything, and it is skipped when its x
        // lies outside 0 to the canvas width.
        val px = TimelineGeometry.timeToX(playheadMs, zoom, horizontalScrollMs)
        if (px in 0f..size.width) {
            drawLine(
                color = TimelinePlayheadColor,
                start = Offset(px, 0f),
                end = Offset(px, size.height),
                strokeWidth = TimelinePlayheadStrokeWidth,
            )
        }
    }

        // The label shows trackNumber exactly as passed in and is drawn over the Canvas, in its
        // top-left corner.
        Text(
            text = "Track-$trackNumber",
            color = if (isTrackSelected) Color.White
            else labelColor.copy(alpha = 0.78f),
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(8.dp),
        )

        // This empty Box draws nothing. It exists only while a preview is shown, so tests can find
        // it by its dragPreview tag.
        if (dragPreviewClip != null) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .testTag(TimelineTestTags.dragPreview(track.id)),
            )
        }
    }
    }
}

/**
 * Reduces the peaks falling in a normalised source range to one value between 0 and 1. An empty
 * list gives 0 and a single peak is returned clamped. Ratios are ordered and clamped, then scaled
 * into peak-index positions. Spans shorter than one index interpolate at their centre; for
 * example, with 11 peaks, 0.32 to 0.38 maps to 3.2 to 3.8, giving the average of peaks[3] and
 * peaks[4]. Wider spans blend the mean and maximum of the covered peaks.
 */
fun waveformAmplitudeForRange(peaks: List<Float>, startRatio: Float, endRatio: Float): Float {
    if (peaks.isEmpty()) {
        return 0f
    }
    if (peaks.size == 1) {
        return peaks.first().coerceIn(0f, 1f)
    }
    val start = min(startRatio, endRatio).coerceIn(0f, 1f)
    val end = max(startRatio, endRatio).coerceIn(0f, 1f)
    val lastIndex = peaks.lastIndex
    val startPosition = start * lastIndex
    val endPosition = end * lastIndex
    var count = 0
    // In the narrow branch, neighbouring peaks are not clamped individually; only the interpolated
    // result is clamped.
    if (endPosition - startPosition < 1f) {
        // Узкий диапазон: интерполяция между соседними пиками.
        val center = (startPosition + endPosition) * 0.5f
        val lowerIndex = center.toInt().coerceIn(0, lastIndex)
        val upperIndex = (lowerIndex + 1).coerceAtMost(lastIndex)
        val fraction = (center - lowerIndex).coerceIn(0f, 1f)
        return (peaks[lowerIndex] * (1f - fraction) + peaks[upperIndex] * fraction).coerceIn(0f, 1f)
    }
    // The index range is inclusive, runs from floor(start) to ceil(end), and is coerced so
    // endIndex is never below firstIndex.
    val firstIndex = startPosition.toInt().coerceIn(0, lastIndex)
    val endIndex = ceil(endPosition.toDouble()).toInt().coerceIn(firstIndex, lastIndex)
    var sum = 0f
    var peak = 0f
    for (index in firstIndex..endIndex) {
        val value = peaks[index].coerceIn(0f, 1f)
        sum += value
        peak = max(peak, value)
        count++
    }
    if (count == 0) {
        return 0f
    }
    val mean = sum / count
    // For peaks 0.2, 0.6 and 0.4, the mean is 0.4 and the peak is 0.6. That gives 0.136 + 0.216 +
    // 0.3 × 0.2 = 0.412, so isolated spikes lift the result above the mean.
    return (mean * 0.34f + peak * 0.36f + (peak - mean).coerceAtLeast(0f) * 0.3f).coerceIn(0f, 1f)
}

/**
 * Reshapes a raw amplitude for drawing. Values at or below 0.008 become 0. The rest are rescaled
 * to 0..1, raised to the power 0.72 to lift quiet parts, and capped at 0.94. For example, 0.5
 * becomes about 0.496, then about 0.604, and finally about 0.567, while 1 maps to 0.94.
 */
fun waveformDisplayAmplitude(amplitude: Float): Float {
    val clamped = amplitude.coerceIn(0f, 1f)
    if (clamped <= 0.008f) {
        return 0f
    }
    return (((clamped - 0.008f) / 0.992f).coerceIn(0f, 1f).toDouble().pow(0.72).toFloat() * 0.94f)
        .coerceIn(0f, 0.94f)
}
