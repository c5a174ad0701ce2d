/*
 * Effect cleanup that passes the playback player map to releaseAllPlaybackPlayers once the effect
 * is disposed.
 */
package com.calvonex.audiotimelineeditor.ui.timeline

import androidx.compose.runtime.DisposableEffectResult

internal class TimelineScreenPlaybackReleaseDisposable(
    private val playbackPlayers: Map<*, *>,
) : DisposableEffectResult {
    override fun dispose() {
        releaseAllPlaybackPlayers(playbackPlayers)
    }
}
