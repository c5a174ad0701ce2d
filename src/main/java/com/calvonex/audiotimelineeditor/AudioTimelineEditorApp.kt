package com.calvonex.audiotimelineeditor

import androidx.compose.runtime.Composable
import com.calvonex.audiotimelineeditor.ui.timeline.TimelineScreen

/** The editor: the timeline screen, starting from the preview project. */
@Composable
fun AudioTimelineEditorApp() {
    TimelineScreen()
}
