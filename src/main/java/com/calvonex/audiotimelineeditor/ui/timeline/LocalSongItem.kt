/*
 * Holds one local audio item's id, title, artist, duration in milliseconds, Uri and optional MIME
 * type.
 */
package com.calvonex.audiotimelineeditor.ui.timeline

import android.net.Uri

internal data class LocalSongItem(
    val id: Long,
    val title: String,
    val artist: String,
    val durationMs: Long,
    val uri: Uri,
    val mimeType: String?,
)
