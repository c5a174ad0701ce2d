/*
 * Turns the row's settings and callbacks into a pointer-input handler that runs trackRowGesture
 * once per gesture through awaitEachGesture. Track, zoom, scroll, selection and every callback
 * arrive as State holders rather than plain values. The gesture code can therefore read whatever
 * is current when it reads them, not what was current when the handler was built. canMoveClipUp
 * and canMoveClipDown are plain Booleans, so they stay fixed for the life of this handler
 * instance.
 */
package com.calvonex.audiotimelineeditor.ui.timeline

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.calvonex.audiotimelineeditor.model.Track

/** Tap, drag, and clip edge gestures for a track row. */
internal class TrackRowGestureHandler(
    private val canMoveClipUp: Boolean,
    private val canMoveClipDown: Boolean,
    private val currentTrack: State<Track>,
    private val currentZoom: State<Float>,
    private val currentHorizontalScrollMs: State<Long>,
    private val currentSelectedClipId: State<String?>,
    private val currentOnTrackSelect: State<() -> Unit>,
    private val currentOnClipSelect: State<(String) -> Unit>,
    private val currentOnHorizontalPanMs: State<(Long) -> Unit>,
    private val currentOnClipMoveStart: State<() -> Unit>,
    private val currentOnVerticalDragPreview: State<(String, Int) -> Unit>,
    private val currentOnClipTrimStart: State<() -> Unit>,
    private val currentOnClipTrimLeft: State<(String, Long, Boolean) -> Unit>,
    private val currentOnClipTrimRight: State<(String, Long, Boolean) -> Unit>,
    private val currentOnClipMove: State<(String, Long) -> Unit>,
    private val currentOnDragPreviewEnd: State<() -> Unit>,
    private val currentOnClipMoveEnd: State<(String, Long) -> Unit>,
    private val currentOnClipMoveToAdjacentTrack: State<(String, Int) -> Unit>
) : PointerInputEventHandler {
    /**
     * Runs with PointerInputScope as receiver, which supplies the pointer event stream that
     * awaitEachGesture and the gesture block consume.
     */
    override suspend fun PointerInputScope.invoke() {
        // awaitEachGesture repeats the block for each new gesture. Before starting the next one,
        // it waits until all pointers from the previous gesture are up. It keeps looping until the
        // pointer input coroutine is cancelled.
        awaitEachGesture(
            trackRowGesture(
                canMoveClipUp = canMoveClipUp,
                canMoveClipDown = canMoveClipDown,
                currentTrack = currentTrack,
                currentZoom = currentZoom,
                currentHorizontalScrollMs = currentHorizontalScrollMs,
                currentSelectedClipId = currentSelectedClipId,
                currentOnTrackSelect = currentOnTrackSelect,
                currentOnClipSelect = currentOnClipSelect,
                currentOnHorizontalPanMs = currentOnHorizontalPanMs,
                currentOnClipMoveStart = currentOnClipMoveStart,
                currentOnVerticalDragPreview = currentOnVerticalDragPreview,
                currentOnClipTrimStart = currentOnClipTrimStart,
                currentOnClipTrimLeft = currentOnClipTrimLeft,
                currentOnClipTrimRight = currentOnClipTrimRight,
                currentOnClipMove = currentOnClipMove,
                currentOnDragPreviewEnd = currentOnDragPreviewEnd,
                currentOnClipMoveEnd = currentOnClipMoveEnd,
                currentOnClipMoveToAdjacentTrack = currentOnClipMoveToAdjacentTrack
            )
        )
    }
}
