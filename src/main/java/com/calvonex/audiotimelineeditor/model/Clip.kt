/*
 * One timeline clip: its played source span, timeline start, fades, gain, automation and cached
 * waveform peaks.
 */
package com.calvonex.audiotimelineeditor.model

data class Clip(
    val id: String,
    val sourceUri: String,
    val timelineStartMs: Long,
    val sourceInMs: Long,
    val sourceOutMs: Long,
    val fadeInMs: Long = 0L,
    val fadeOutMs: Long = 0L,
    /** Clip-level gain. 1.0 = unity. */
    val gain: Float = 1f,
    /** Per-clip volume automation. */
    val volumeKeyframes: List<VolumeKeyframe> = emptyList(),
    /** Stored MIME type of the source, if known. */
    val sourceMimeType: String? = null,
    val audioOnlyFromVideo: Boolean = false,
    val waveformPeaks: List<Float> = emptyList(),
    val waveformSourceDurationMs: Long = 0L,
) {
    /**
     * Out minus in, floored at zero: in 5000, out 3000 yields 0, not -2000.
     */
    val durationMs: Long
        get() = (sourceOutMs - sourceInMs).coerceAtLeast(0L)

    /**
     * Uses the clamped duration, so a reversed span ends at its start.
     */
    val timelineEndMs: Long
        get() = timelineStartMs + durationMs
}
