/*
 * A named project holding its tracks and timeline markers, both empty by default.
 */
package com.calvonex.audiotimelineeditor.model

data class Project(
    val id: String,
    val name: String,
    val tracks: List<Track> = emptyList(),
    val markers: List<TimelineMarker> = emptyList(),
)
