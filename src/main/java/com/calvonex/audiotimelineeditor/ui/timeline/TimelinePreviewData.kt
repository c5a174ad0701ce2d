/*
 * Defines one fixed Project holding a single Track, built from ids and names only.
 */
package com.calvonex.audiotimelineeditor.ui.timeline

import com.calvonex.audiotimelineeditor.model.Project
import com.calvonex.audiotimelineeditor.model.Track

val previewProject = Project(
    id = "project-preview",
    name = "MP3 Timeline",
    tracks = listOf(
        Track(
            id = "track-1",
            name = "Track 1",
        ),
    ),
)
