package com.calvonex.audiotimelineeditor.ui.timeline

/** Stops and releases every player and enhancer in the map, then clears it. */
internal fun releaseAllPlaybackPlayers(playbackPlayers: Map<*, *>) {
    playbackPlayers.values.forEach { output ->
        if (output !is PlaybackOutput) return@forEach
        runCatching { output.player.stop() }
        output.player.release()
        output.loudnessEnhancer?.release()
    }
    (playbackPlayers as? MutableMap<*, *>)?.clear()
}
