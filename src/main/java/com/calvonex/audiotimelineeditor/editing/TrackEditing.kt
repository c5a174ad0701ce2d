/*
 * Edits a project's track list without mutating it: each function checks its input and returns the
 * same Project when the edit does not apply, otherwise a copy with a rebuilt tracks list. The
 * three removal functions refuse to leave the project with no tracks. adjustTrackGain goes through
 * setTrackGain so clamping happens in one place.
 */
package com.calvonex.audiotimelineeditor.editing

import com.calvonex.audiotimelineeditor.model.Project
import com.calvonex.audiotimelineeditor.model.Track

fun Project.addTrack(trackId: String, trackName: String): Project {
    if (trackId.isBlank()) return this
    // A duplicate id is rejected silently, because the other functions look tracks up by id.
    if (tracks.any { it.id == trackId }) return this
    val name = trackName.ifBlank { "Track" }
    return copy(tracks = tracks + Track(id = trackId, name = name))
}

fun Project.removeEmptyTrack(trackId: String): Project {
    // The last remaining track is never removed, even when empty.
    if (tracks.size <= 1) return this
    val track = tracks.firstOrNull { it.id == trackId } ?: return this
    if (track.clips.isNotEmpty()) return this
    return copy(tracks = tracks.filterNot { it.id == trackId })
}

fun Project.moveTrack(trackId: String, direction: Int): Project {
    // Only single-step moves are accepted: -1 toward the front, 1 toward the back.
    if (direction != -1 && direction != 1) return this
    val currentIndex = tracks.indexOfFirst { it.id == trackId }
    if (currentIndex < 0) return this

    val targetIndex = currentIndex + direction
    // Moving the first track up or the last track down leaves the project unchanged.
    if (targetIndex !in tracks.indices) return this

    val mutable = tracks.toMutableList()
    val moved = mutable.removeAt(currentIndex)
    // For [A, B, C], moving B by 1 removes index 1 to give [A, C], then inserts at 2 to give [A,
    // C, B].
    mutable.add(targetIndex, moved)
    return copy(tracks = mutable)
}

fun Project.deleteTrack(trackId: String): Project {
    // Unlike removeEmptyTrack, this deletes a track that has clips, but never the only track.
    if (tracks.size <= 1) return this
    if (tracks.none { it.id == trackId }) return this
    return copy(tracks = tracks.filterNot { it.id == trackId })
}

fun Project.toggleTrackMute(trackId: String): Project {
    if (tracks.none { it.id == trackId }) return this
    return copy(
        tracks = tracks.map { track ->
            if (track.id != trackId) {
                track
            } else {
                track.copy(isMuted = !track.isMuted)
            }
        },
    )
}

fun Project.toggleTrackSolo(trackId: String): Project {
    if (tracks.none { it.id == trackId }) return this
    return copy(
        tracks = tracks.map { track ->
            if (track.id != trackId) {
                track
            } else {
                track.copy(isSolo = !track.isSolo)
            }
        },
    )
}

fun Project.setTrackGain(trackId: String, gain: Float): Project {
    if (tracks.none { it.id == trackId }) return this
    // Gain stays within 0 to 2, so 2.5 becomes 2.
    val clampedGain = gain.coerceIn(0f, 2f)
    return copy(
        tracks = tracks.map { track ->
            if (track.id != trackId) {
                track
            } else {
                track.copy(gain = clampedGain)
            }
        },
    )
}

fun Project.adjustTrackGain(trackId: String, delta: Float): Project {
    val track = tracks.firstOrNull { it.id == trackId } ?: return this
    // The delta is added to the current gain, and setTrackGain clamps the sum: 1.9 plus 0.3 gives
    // 2.
    return setTrackGain(trackId, track.gain + delta)
}

fun Project.duplicateTrack(trackId: String, newTrackId: String, newTrackName: String): Project {
    if (newTrackId.isBlank()) return this
    if (tracks.any { it.id == newTrackId }) return this

    val sourceTrackIndex = tracks.indexOfFirst { it.id == trackId }
    if (sourceTrackIndex < 0) return this

    val sourceTrack = tracks[sourceTrackIndex]
    // The set starts with every clip id in the project and grows with each new id, so copies
    // collide neither with existing clips nor with each other.
    val allClipIds = tracks.flatMap { it.clips }.map { it.id }.toMutableSet()

    // Give each copied clip an id that is unique across the whole project.
    val duplicatedClips = sourceTrack.clips.map { clip ->
        var candidate = "${clip.id}-track-copy-1"
        var suffix = 1
        // If "a-track-copy-1" is taken, the loop tries "a-track-copy-2", and so on.
        while (candidate in allClipIds) {
            suffix += 1
            candidate = "${clip.id}-track-copy-$suffix"
        }
        allClipIds += candidate
        clip.copy(id = candidate)
    }

    val duplicatedTrack = sourceTrack.copy(
        id = newTrackId,
        name = newTrackName.ifBlank { "Track" },
        clips = duplicatedClips,
    )

    val mutable = tracks.toMutableList()
    // The copy goes directly after its source track.
    mutable.add(sourceTrackIndex + 1, duplicatedTrack)
    return copy(tracks = mutable)
}

fun Project.removeAllEmptyTracksKeepingOne(): Project {
    if (tracks.size <= 1) return this
    val nonEmptyTracks = tracks.filter { it.clips.isNotEmpty() }
    // If every track is empty, only the first one is kept.
    val nextTracks = if (nonEmptyTracks.isEmpty()) listOf(tracks.first()) else nonEmptyTracks
    return if (nextTracks == tracks) this else copy(tracks = nextTracks)
}
