/*
 * Runs one audio export of the current project to the chosen URI and mirrors its outcome into
 * Compose state. The runner is itself a suspend function of a coroutine scope. It reads the
 * project once when the export starts and forwards each progress report into the progress and
 * status states. When the export returns, it clears the exporting flag and records either the
 * output URI or a failure message.
 */
package com.calvonex.audiotimelineeditor.ui.timeline

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.calvonex.audiotimelineeditor.export.AudioExportManager
import com.calvonex.audiotimelineeditor.export.AudioExportOptions
import com.calvonex.audiotimelineeditor.export.AudioExportProgress
import com.calvonex.audiotimelineeditor.model.Project

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TimelineScreenExportRunner(
    private val context: Context,
    private val uri: Uri,
    private val options: AudioExportOptions,
    private val projectState: MutableState<Project>,
    private val coroutineScope: CoroutineScope,
    private val exportProgressState: MutableState<AudioExportProgress?>,
    private val exportStatusState: MutableState<String>,
    private val isExportingState: MutableState<Boolean>,
    private val lastExportUriState: MutableState<Uri?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        val result = AudioExportManager.export(
            context = context,
            project = projectState.value,
            outputUri = uri,
            options = options,
            onProgress = { progress ->
                coroutineScope.launch {
                    exportProgressState.value = progress
                    exportStatusState.value = if (progress.percent >= 100) {
                        "Export complete"
                    } else {
                        "${progress.stage} — ${progress.percent}%"
                    }
                }
            }
        )

        isExportingState.value = false
        if (result.isSuccess) {
            lastExportUriState.value = uri
            exportProgressState.value = AudioExportProgress(percent = 100, stage = "Completed")
            exportStatusState.value = "Export complete"
        } else {
            exportProgressState.value = null
            // A failure without an exception message falls back to the Unknown error text.
            exportStatusState.value = "Export failed: ${result.exceptionOrNull()?.message ?: "Unknown error"}"
        }
    }
}
