/*
 * Feeds a track row's pointer input into clip gesture detection. detectTimelineTrackGestures turns
 * the row's plain getters and callbacks into State objects, builds a TrackRowGestureHandler from
 * them and runs it inside the pointer input scope. trackRowGesture takes the same set of states
 * and returns the per-gesture block that passes them, in the same order, to detectClipGestures.
 * Because the handler is given only State values, it reads them at the moment a gesture needs them
 * rather than once at setup.
 */
package com.calvonex.audiotimelineeditor.ui.timeline

import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputScope
import com.calvonex.audiotimelineeditor.model.Track

/** One gesture of a track row: the block that awaitEachGesture runs, leading to detectClipGestures. */
internal fun trackRowGesture(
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
): suspend AwaitPointerEventScope.() -> Unit = {
    detectClipGestures(
        canMoveClipUp, canMoveClipDown, currentTrack, currentZoom, currentHorizontalScrollMs,
        currentSelectedClipId, currentOnTrackSelect, currentOnClipSelect, currentOnHorizontalPanMs,
        currentOnClipMoveStart, currentOnVerticalDragPreview, currentOnClipTrimStart, currentOnClipTrimLeft,
        currentOnClipTrimRight, currentOnClipMove, currentOnDragPreviewEnd, currentOnClipMoveEnd,
        currentOnClipMoveToAdjacentTrack,
    )
}

/**
 * A track row's pointer input: runs TrackRowGestureHandler, whose states read the row's latest
 * values through these getters on every gesture.
 */
internal suspend fun PointerInputScope.detectTimelineTrackGestures(
    canMoveClipUp: Boolean,
    canMoveClipDown: Boolean,
    track: () -> Track,
    zoom: () -> Float,
    horizontalScrollMs: () -> Long,
    selectedClipId: () -> String?,
    onTrackSelect: () -> Unit,
    onClipSelect: (String) -> Unit,
    onHorizontalPanMs: (Long) -> Unit,
    onClipMoveStart: () -> Unit,
    onVerticalDragPreview: (String, Int) -> Unit,
    onClipTrimStart: () -> Unit,
    onClipTrimLeft: (String, Long, Boolean) -> Unit,
    onClipTrimRight: (String, Long, Boolean) -> Unit,
    onClipMove: (String, Long) -> Unit,
    onDragPreviewEnd: () -> Unit,
    onClipMoveEnd: (String, Long) -> Unit,
    onClipMoveToAdjacentTrack: (String, Int) -> Unit,
) {
    // Two kinds of state go in. Track, zoom, scroll and selection wrap the getters themselves, so
    // every read calls the getter again. Each callback state wraps a lambda that returns the
    // parameter captured here, so it yields that same callback for as long as this call runs.
    val handler = TrackRowGestureHandler(
        canMoveClipUp = canMoveClipUp,
        canMoveClipDown = canMoveClipDown,
        currentTrack = readingState(track),
        currentZoom = readingState(zoom),
        currentHorizontalScrollMs = readingState(horizontalScrollMs),
        currentSelectedClipId = readingState(selectedClipId),
        currentOnTrackSelect = readingState { onTrackSelect },
        currentOnClipSelect = readingState { onClipSelect },
        currentOnHorizontalPanMs = readingState { onHorizontalPanMs },
        currentOnClipMoveStart = readingState { onClipMoveStart },
        currentOnVerticalDragPreview = readingState { onVerticalDragPreview },
        currentOnClipTrimStart = readingState { onClipTrimStart },
        currentOnClipTrimLeft = readingState { onClipTrimLeft },
        currentOnClipTrimRight = readingState { onClipTrimRight },
        currentOnClipMove = readingState { onClipMove },
        currentOnDragPreviewEnd = readingState { onDragPreviewEnd },
        currentOnClipMoveEnd = readingState { onClipMoveEnd },
        currentOnClipMoveToAdjacentTrack = readingState { onClipMoveToAdjacentTrack },
    )
    // Inside with, the handler and this PointerInputScope are both implicit receivers, so the
    // handler's invoke is resolved with the pointer input scope available to it.
    with(handler) { invoke() }
}

/**
 * Stores nothing: every access to value runs read again, so the result is never stale, and a read
 * costs whatever the getter costs.
 */
private fun <T> readingState(read: () -> T): State<T> = object : State<T> {
    override val value: T get() = read()
}
