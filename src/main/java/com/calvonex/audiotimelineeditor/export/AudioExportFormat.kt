/*
 * Lists exportable audio formats, each pairing a display label, file extension and MIME type.
 */
package com.calvonex.audiotimelineeditor.export

enum class AudioExportFormat(
    val label: String,
    val extension: String,
    val mimeType: String,
) {
    MP3("MP3", "mp3", "audio/mpeg"),
    WAV("WAV", "wav", "audio/wav"),
    M4A("M4A / AAC", "m4a", "audio/mp4"),
    OGG("OGG / Opus", "ogg", "audio/ogg"),
}
