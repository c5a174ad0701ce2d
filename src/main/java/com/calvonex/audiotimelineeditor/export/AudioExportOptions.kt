/*
 * Export settings: the chosen format plus an MP3 bitrate, 192 kbps by default.
 */
package com.calvonex.audiotimelineeditor.export

data class AudioExportOptions(
    val format: AudioExportFormat,
    val mp3BitrateKbps: Int = 192,
)
