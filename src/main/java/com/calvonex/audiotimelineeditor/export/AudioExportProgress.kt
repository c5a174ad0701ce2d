/*
 * Export progress snapshot: a percent value and a stage description.
 */
package com.calvonex.audiotimelineeditor.export

data class AudioExportProgress(
    val percent: Int,
    val stage: String,
)
