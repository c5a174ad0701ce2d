/*
 * Handles one pointer gesture on a single track row inside a Compose pointer-input scope. It
 * hit-tests the first press against the track's clips and decides whether the press grabs a trim
 * edge or the whole clip. It then follows that pointer until it lifts, either panning the timeline
 * or reporting trim, move and row-change previews through the State-wrapped callbacks, each read
 * with .value at the moment of the call. On release it sends one final commit call, or just ends
 * the preview. Move and trim callbacks get absolute times, built from the clip's start or end at
 * press time plus the total drag.
 */
package com.calvonex.audiotimelineeditor.ui.timeline

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import com.calvonex.audiotimelineeditor.model.Track
import kotlin.math.abs
import kotlin.math.max

internal suspend fun AwaitPointerEventScope.detectClipGestures(
    canMoveClipUp: Boolean,
    canMoveClipDown: Boolean,
    currentTrack: State<Track>,
    currentZoom: State<Float>,
    currentHorizontalScrollMs: State<Long>,
    currentSelectedClipId: State<String?>,
    currentOnTrackSelect: State<() -> Unit>,
    currentOnClipSelect: State<(String) -> Unit>,
    currentOnHorizontalPanMs: State<(Long) -> Unit>,
    currentOnClipMoveStart: State<() -> Unit>,
    currentOnVerticalDragPreview: State<(String, Int) -> Unit>,
    currentOnClipTrimStart: State<() -> Unit>,
    currentOnClipTrimLeft: State<(String, Long, Boolean) -> Unit>,
    currentOnClipTrimRight: State<(String, Long, Boolean) -> Unit>,
    currentOnClipMove: State<(String, Long) -> Unit>,
    currentOnDragPreviewEnd: State<() -> Unit>,
    currentOnClipMoveEnd: State<(String, Long) -> Unit>,
    currentOnClipMoveToAdjacentTrack: State<(String, Int) -> Unit>,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    val track = currentTrack.value
    // Clips are searched in reverse, so where clips overlap, the later one in the list wins. Only
    // the middle half of the row height, from 25% to 75%, counts as a hit.
    val tappedClip = track.clips.asReversed().firstOrNull { clip ->
        val startX = TimelineGeometry.timeToX(
            clip.timelineStartMs,
            currentZoom.value,
            currentHorizontalScrollMs.value,
        )
        val endX = startX +
            (clip.durationMs / 1_000f) * TimelineGeometry.pixelsPerSecond(currentZoom.value)
        val topY = size.height * 0.25f
        val bottomY = size.height * 0.75f
        down.position.x in startX..endX && down.position.y in topY..bottomY
    }
    // Trim edges can only be grabbed on a clip that was already selected before this press, so the
    // first press on a clip always selects and moves it.
    val wasAlreadySelected = tappedClip != null && tappedClip.id == currentSelectedClipId.value
    // -1 = left trim handle, +1 = right trim handle, 0 = move the whole clip
    val selectedTrimEdge = if (!wasAlreadySelected || tappedClip == null) {
        0
    } else {
        val startX = TimelineGeometry.timeToX(
            tappedClip.timelineStartMs,
            currentZoom.value,
            currentHorizontalScrollMs.value,
        )
        val endX = startX +
            (tappedClip.durationMs / 1_000f) * TimelineGeometry.pixelsPerSecond(currentZoom.value)
        val touchSlop = viewConfiguration.touchSlop
        // The tolerance is at least 20px; with a touchSlop of 16px it is 28px. The left edge is
        // tested first, so on a narrow clip where both edges are in range, the left one is
        // trimmed.
        val edgeTolerancePx = max(20f, touchSlop * 1.75f)
        when {
            abs(down.position.x - startX) <= edgeTolerancePx -> -1
            abs(down.position.x - endX) <= edgeTolerancePx -> +1
            else -> 0
        }
    }

    // Selection fires on every press before any movement, so a plain tap also selects the clip or
    // track.
    if (tappedClip == null) {
        currentOnTrackSelect.value.invoke()
    } else {
        currentOnClipSelect.value.invoke(tappedClip.id)
    }

    var totalDx = 0f
    var totalDy = 0f
    var isDragging = false
    var lastDirection = 0
    var event = awaitPointerEvent()

    while (true) {
        // The loop ends when the original pointer is missing from the event or no longer pressed;
        // both cases fall through to the commit step below.
        val pointer = event.changes.firstOrNull { it.id == down.id } ?: break
        if (!pointer.pressed) break

        val delta = pointer.positionChange()
        totalDx += delta.x
        totalDy += delta.y
        val durationMillis = pointer.uptimeMillis - down.uptimeMillis
        // On a clip, panning is possible only before a drag has started and after a hold past the
        // long-press timeout. Once isDragging is set, this gesture never pans. On empty track
        // space, any mostly horizontal movement past touchSlop pans.
        val reachedLongPressForPan =
            tappedClip != null &&
                !isDragging &&
                durationMillis >= viewConfiguration.longPressTimeoutMillis &&
                abs(totalDx) >= viewConfiguration.touchSlop &&
                abs(totalDx) > abs(totalDy)
        val shouldPan =
            (tappedClip == null && abs(totalDx) >= viewConfiguration.touchSlop && abs(totalDx) > abs(totalDy)) ||
                reachedLongPressForPan

        if (shouldPan) {
            // Panning uses only this event's delta, negated so that the scroll moves against the
            // finger. Deltas that round to 0ms are not reported.
            val panMs = -TimelineGeometry.deltaPixelsToMs(delta.x, currentZoom.value)
            if (panMs != 0L) {
                currentOnHorizontalPanMs.value(panMs)
            }
            pointer.consume()
        } else {
            if (!isDragging && tappedClip != null) {
                // The start threshold is smaller than touchSlop: with a slop of 16px it is 5.6px,
                // and it is never below 3px. After a hold past the long-press timeout it is the
                // full touchSlop, so a horizontal drag reaches the pan check above first.
                val movedEnough = max(abs(totalDx), abs(totalDy)) >=
                    if (durationMillis >= viewConfiguration.longPressTimeoutMillis) viewConfiguration.touchSlop
                    else max(3f, viewConfiguration.touchSlop * 0.35f)
                if (movedEnough) {
                    isDragging = true
                    if (selectedTrimEdge == 0) {
                        currentOnClipMoveStart.value()
                        currentOnVerticalDragPreview.value(tappedClip.id, 0)
                    } else {
                        currentOnClipTrimStart.value()
                    }
                }
            }

            if (isDragging && tappedClip != null) {
                // The offset comes from the total drag, so each preview gives an absolute target.
                // For example, a clip starting at 2000ms with totalDx mapping to 500ms is reported
                // at 2500ms. The false flag marks these calls as previews.
                val deltaMs = TimelineGeometry.deltaPixelsToMs(totalDx, currentZoom.value)
                when {
                    selectedTrimEdge < 0 -> {
                        currentOnClipTrimLeft.value(
                            tappedClip.id,
                            tappedClip.timelineStartMs + deltaMs,
                            false,
                        )
                        pointer.consume()
                    }
                    selectedTrimEdge > 0 -> {
                        currentOnClipTrimRight.value(
                            tappedClip.id,
                            tappedClip.timelineEndMs + deltaMs,
                            false,
                        )
                        pointer.consume()
                    }
                    else -> {
                        currentOnClipMove.value(tappedClip.id, tappedClip.timelineStartMs + deltaMs)
                        // Number of rows the clip is dragged up (negative) or down (positive)
                        val absoluteVertical = abs(totalDy)
                        val newDirection =
                            if (absoluteVertical < size.height * 0.3f) {
                                0
                            } else {
                                val hops = max(1, ((absoluteVertical + size.height * 0.5f) / size.height).toInt())
                                if (totalDy < 0f) -hops else hops
                            }
                        val moveAllowed = (newDirection < 0 && canMoveClipUp) || (newDirection > 0 && canMoveClipDown)
                        // A direction the track can't take falls back to 0 rather than a smaller
                        // allowed count. The preview fires only when the committed row changes,
                        // not on every event.
                        val committedDirection = if (newDirection == 0 || moveAllowed) newDirection else 0
                        if (committedDirection != lastDirection) {
                            lastDirection = committedDirection
                            currentOnVerticalDragPreview.value(tappedClip.id, lastDirection)
                        }
                        pointer.consume()
                    }
                }
            }
        }

        event = awaitPointerEvent()
    }

    // Trims repeat the last offset with true to commit. A move commits its time and then either
    // moves the clip to the previewed row or ends the preview; it never does both.
    if (isDragging && tappedClip != null) {
        val deltaMs = TimelineGeometry.deltaPixelsToMs(totalDx, currentZoom.value)
        when {
            selectedTrimEdge < 0 -> {
                currentOnClipTrimLeft.value(
                    tappedClip.id,
                    tappedClip.timelineStartMs + deltaMs,
                    true,
                )
                currentOnDragPreviewEnd.value()
            }
            selectedTrimEdge > 0 -> {
                currentOnClipTrimRight.value(
                    tappedClip.id,
                    tappedClip.timelineEndMs + deltaMs,
                    true,
                )
                currentOnDragPreviewEnd.value()
            }
            else -> {
                currentOnClipMoveEnd.value(tappedClip.id, tappedClip.timelineStartMs + deltaMs)
                if (lastDirection != 0) {
                    currentOnClipMoveToAdjacentTrack.value(tappedClip.id, lastDirection)
                } else {
                    currentOnDragPreviewEnd.value()
                }
            }
        }
    } else {
        // Taps and pans still end the preview, so the preview-end call runs on every path.
        currentOnDragPreviewEnd.value()
    }
}
