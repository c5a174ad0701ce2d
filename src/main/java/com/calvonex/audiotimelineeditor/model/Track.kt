package com.calvonex.audiotimelineeditor.model

/**
 * A lane of clips. Gain 1.0 = unity; a new track is empty, audible and not soloed.
 */
data class Track(
    val id: String,
    val name: String = "Track",
    val clips: List<Clip> = emptyList(),
    val isMuted: Boolean = false,
    val isSolo: Boolean = false,
    val gain: Float = 1f,
)
