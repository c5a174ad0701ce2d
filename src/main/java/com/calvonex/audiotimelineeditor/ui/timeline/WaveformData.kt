/*
 * Groups waveform peaks with their durationMs, a completeness flag and coverage.
 */
package com.calvonex.audiotimelineeditor.ui.timeline

data class WaveformData(
    val peaks: List<Float>,
    val durationMs: Long,
    val complete: Boolean,
    val coverage: Float
)
