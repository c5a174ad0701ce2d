/*
 * Receives waveform results for one source URI and writes their peaks and duration into the
 * project through updateSourceWaveform.
 */
package com.calvonex.audiotimelineeditor.ui.timeline

import androidx.compose.runtime.MutableState

import com.calvonex.audiotimelineeditor.model.Project

internal class TimelineScreenWaveformCollector(
    private val sourceUri: String,
    private val projectState: MutableState<Project>,
) : suspend (WaveformData) -> Unit {
    override suspend fun invoke(data: WaveformData) {
        // A result with no peaks is ignored, and the project is left unchanged.
        if (data.peaks.isNotEmpty()) {
            projectState.updateSourceWaveform(
                sourceUri = sourceUri,
                peaks = data.peaks,
                durationMs = data.durationMs,
            )
        }
    }
}
