package com.calvonex.audiotimelineeditor.ui.timeline

import android.content.Context
import android.media.MediaPlayer
import android.media.audiofx.LoudnessEnhancer
import android.net.Uri
import com.calvonex.audiotimelineeditor.model.Clip
import com.calvonex.audiotimelineeditor.model.Project
import com.calvonex.audiotimelineeditor.model.Track
import com.calvonex.audiotimelineeditor.model.VolumeKeyframe
import kotlin.math.log10
import kotlin.math.roundToInt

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

/**
 * Creates one prepared player for each audible clip that reaches past fromMs, in start order, each
 * seeked to the source position under fromMs. A source that cannot be opened gets no player.
 */
internal fun createPlaybackPlayers(
    context: Context,
    project: Project,
    fromMs: Long,
    playbackPlayers: MutableMap<PlaybackClipRef, PlaybackOutput>,
) {
    project.tracks
        .filter { project.isTrackAudible(it) }
        .flatMap { track -> track.clips.filter { it.timelineEndMs > fromMs }.map { PlaybackClipRef(track, it) } }
        .sortedWith(compareBy(TimelineScreenClipStartComparator()) { it.clip })
        .forEach { ref ->
            val player = MediaPlayer()
            try {
                player.setDataSource(context, Uri.parse(ref.clip.sourceUri))
                player.prepare()
                player.seekTo((ref.clip.sourceInMs + (fromMs - ref.clip.timelineStartMs).coerceAtLeast(0L)).toInt())
                playbackPlayers[ref] = PlaybackOutput(player, null)
                // A source that ends before its clip leaves the rest of the clip silent until playback starts anew.
                player.setOnCompletionListener { playbackPlayers.remove(ref)?.let { releaseAllPlaybackPlayers(mutableMapOf(ref to it)) } }
            } catch (_: Exception) {
                player.release()
            }
        }
}

/**
 * Plays each player while the playhead is inside its clip, with the gain at the playhead, and
 * pauses it outside: a clip after the playhead starts when the playhead reaches it.
 */
internal fun syncPlaybackPlayers(playbackPlayers: MutableMap<PlaybackClipRef, PlaybackOutput>, playheadMs: Long) {
    playbackPlayers.entries.forEach { entry ->
        val clip = entry.key.clip
        val player = entry.value.player
        if (playheadMs >= clip.timelineStartMs && playheadMs < clip.timelineEndMs) {
            entry.setValue(applyPlaybackGain(entry.value, clipGainAt(entry.key.track, clip, playheadMs - clip.timelineStartMs)))
            if (!player.isPlaying) player.start()
        } else if (player.isPlaying) {
            player.pause()
        }
    }
}

/** Gain up to 1.0 sets the player's volume; the part above 1.0 goes to a LoudnessEnhancer on its audio session. */
internal fun applyPlaybackGain(output: PlaybackOutput, gain: Float): PlaybackOutput {
    val volume = gain.coerceIn(0f, 1f)
    output.player.setVolume(volume, volume)
    if (gain <= 1f && output.loudnessEnhancer == null) return output
    val enhancer = output.loudnessEnhancer ?: LoudnessEnhancer(output.player.audioSessionId)
    // Millibels: 100 × 20·log10(gain).
    enhancer.setTargetGain(if (gain > 1f) (2000 * log10(gain)).roundToInt() else 0)
    enhancer.setEnabled(true)
    return output.copy(loudnessEnhancer = enhancer)
}
