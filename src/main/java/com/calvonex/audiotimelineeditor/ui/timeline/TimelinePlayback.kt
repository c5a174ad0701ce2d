package com.calvonex.audiotimelineeditor.ui.timeline

import com.calvonex.audiotimelineeditor.model.Clip
import com.calvonex.audiotimelineeditor.model.Project
import com.calvonex.audiotimelineeditor.model.Track
import com.calvonex.audiotimelineeditor.model.VolumeKeyframe

/** A track is heard when it is not muted and, while any track is soloed, is soloed itself. */
internal fun Project.isTrackAudible(track: Track): Boolean =
    !track.isMuted && (tracks.none { it.isSolo } || track.isSolo)

/**
 * The gain rule shared by playback and export, at a position relative to the clip start:
 * track gain × clip gain × fade in × fade out × the volume keyframes.
 */
internal fun clipGainAt(track: Track, clip: Clip, clipPositionMs: Long): Float {
    val position = clipPositionMs.coerceIn(0L, clip.durationMs)
    val fadeIn = if (clip.fadeInMs > 0L && position < clip.fadeInMs) position.toFloat() / clip.fadeInMs else 1f
    val untilEnd = clip.durationMs - position
    val fadeOut = if (clip.fadeOutMs > 0L && untilEnd < clip.fadeOutMs) untilEnd.toFloat() / clip.fadeOutMs else 1f
    return track.gain * clip.gain * fadeIn * fadeOut * keyframeGainAt(clip.volumeKeyframes, position)
}

/** Keyframes sorted by position and interpolated linearly; before the first and after the last they hold. */
private fun keyframeGainAt(keyframes: List<VolumeKeyframe>, positionMs: Long): Float {
    if (keyframes.isEmpty()) return 1f
    val sorted = keyframes.sortedWith(VolumeKeyframePositionComparator())
    val nextIndex = sorted.indexOfFirst { it.positionMs > positionMs }
    return when (nextIndex) {
        0 -> sorted.first().gain
        -1 -> sorted.last().gain
        else -> {
            val from = sorted[nextIndex - 1]
            val to = sorted[nextIndex]
            val fraction = (positionMs - from.positionMs).toFloat() / (to.positionMs - from.positionMs)
            from.gain + (to.gain - from.gain) * fraction
        }
    }
}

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
