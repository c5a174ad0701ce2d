package com.calvonex.audiotimelineeditor.model

/**
 * A volume automation point; positionMs is relative to the clip start.
 */
data class VolumeKeyframe(
    val positionMs: Long,
    val gain: Float,
)
