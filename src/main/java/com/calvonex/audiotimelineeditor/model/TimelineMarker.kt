/*
 * An identified timeline position in milliseconds with a text label.
 */
package com.calvonex.audiotimelineeditor.model

data class TimelineMarker(
    val id: String,
    val positionMs: Long,
    val label: String = "",
)
