/*
 * String tags for timeline elements. Fixed elements get constants, and per-track elements get a
 * fixed prefix followed by the track id, so each track's tag is distinct.
 */
package com.calvonex.audiotimelineeditor.ui.timeline

/**
 * Test tags for the timeline UI.
 */
internal object TimelineTestTags {
    const val TIMELINE_CANVAS = "timeline_canvas"
    const val TIMELINE_RULER = "timeline_ruler"
    const val PLAYHEAD_TIME = "playhead_time"

    /**
     * Two tracks with the same id would get the same tag.
     */
    fun trackViewport(trackId: String): String = "track_viewport_$trackId"

    /**
     * The prefix differs from trackViewport's, so a track's preview and viewport tags never
     * collide.
     */
    fun dragPreview(trackId: String): String = "drag_preview_$trackId"

    /**
     * Unlike the two functions above, these carry no track id.
     */
    const val REMOVE_TRACK = "remove_track"
    const val ADD_TRACK = "add_track"
    const val MOVE_TRACK_UP = "move_track_up"
    const val MOVE_TRACK_DOWN = "move_track_down"
    const val TRACK_MUTE = "track_mute"
    const val TRACK_SOLO = "track_solo"
    const val DUPLICATE_TRACK = "duplicate_track"
    const val TRACK_GAIN_DOWN = "track_gain_down"
    const val TRACK_GAIN_UP = "track_gain_up"
    const val TRACK_GAIN_RESET = "track_gain_reset"
    const val ZOOM_OUT = "zoom_out"
    const val ZOOM_IN = "zoom_in"
    const val SNAP_TOGGLE = "snap_toggle"
    const val UNDO = "undo"
    const val REDO = "redo"
    const val PLAYHEAD_START = "playhead_start"
    const val PLAYHEAD_END = "playhead_end"
    const val PLAYHEAD_STEP_BACK = "playhead_step_back"
    const val PLAYHEAD_STEP_FORWARD = "playhead_step_forward"
    const val SET_IN = "set_in"
    const val SET_OUT = "set_out"
    const val SPLIT = "split_clip"
    const val DUPLICATE = "duplicate_clip"
    const val DELETE = "delete_clip"
}
