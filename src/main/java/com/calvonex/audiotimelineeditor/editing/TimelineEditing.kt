/*
 * Edits a Project without changing it: each editing function returns a new Project built with
 * copy() over its tracks and clips, or this same instance when an id is missing or a guard rejects
 * the edit, so callers must keep the returned value. Clip edits walk all tracks, rebuild only the
 * matching track and change only the matching clip, leaving other objects shared. Times are
 * milliseconds, and volume keyframe positions are relative to the clip start. Moving, snapping and
 * crossfading build on moveClipTo, snapTimeMs and crossfadeOverlapMs, while the marker and
 * navigation helpers only read or replace markers and clip edges.
 */
package com.calvonex.audiotimelineeditor.editing

import com.calvonex.audiotimelineeditor.model.Clip
import com.calvonex.audiotimelineeditor.model.Project
import com.calvonex.audiotimelineeditor.model.TimelineMarker
import com.calvonex.audiotimelineeditor.model.Track
import com.calvonex.audiotimelineeditor.model.VolumeKeyframe
import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * Shortest piece, in ms, that a split or trim may leave; an edit that would go below it returns
 * the clip unchanged. Smart crossfade also uses it as the smallest overlap and as the level below
 * which an existing overlap is ignored.
 */
private const val MIN_EDITABLE_CLIP_MS = 50L

/**
 * Clamps negative times to 0, then rounds to the nearest multiple of the interval, with halves
 * rounding up. With interval 250, 1260 is 5.04 intervals and becomes 1250, and 1375 is 5.5
 * intervals and becomes 1500. A disabled snap or an interval of 0 or less returns the clamped
 * time.
 */
fun snapTimeMs(timeMs: Long, snapEnabled: Boolean, snapIntervalMs: Long): Long {
    val clamped = timeMs.coerceAtLeast(0L)
    if (!snapEnabled || snapIntervalMs <= 0L) return clamped
    return ((clamped.toDouble() / snapIntervalMs).roundToLong() * snapIntervalMs)
        .coerceAtLeast(0L)
}

/**
 * Shifts one clip by deltaMs and snaps the new start; an unknown track or clip id yields an equal
 * copy. The clip list keeps its order, so after a move it may no longer be sorted by start.
 */
fun Project.moveClip(
    trackId: String,
    clipId: String,
    deltaMs: Long,
    snapEnabled: Boolean,
    snapIntervalMs: Long
): Project =
    copy(
        tracks = tracks.map { track ->
            if (track.id == trackId) {
                track.copy(
                    clips = track.clips.map { clip ->
                        if (clip.id == clipId) {
                            // Snapping applies to the shifted start, not to the delta: a clip at
                            // 1130 moved by 100 with a 250 interval becomes 1230, which is 4.92
                            // intervals, and lands at 1250.
                            clip.copy(
                                timelineStartMs = snapTimeMs(
                                    timeMs = clip.timelineStartMs + deltaMs,
                                    snapEnabled = snapEnabled,
                                    snapIntervalMs = snapIntervalMs
                                )
                            )
                        } else {
                            clip
                        }
                    }
                )
            } else {
                track
            }
        }
    )

/**
 * Places a clip at an absolute start instead of by a delta; the target is snapped once before the
 * tracks are walked, and callers pass snapEnabled = false to get the exact position.
 */
fun Project.moveClipTo(
    trackId: String,
    clipId: String,
    timelineStartMs: Long,
    snapEnabled: Boolean,
    snapIntervalMs: Long
): Project {
    val targetStart = snapTimeMs(
        timeMs = timelineStartMs,
        snapEnabled = snapEnabled,
        snapIntervalMs = snapIntervalMs
    )
    return copy(
        tracks = tracks.map { track ->
            if (track.id == trackId) {
                track.copy(
                    clips = track.clips.map { clip ->
                        if (clip.id == clipId) {
                            clip.copy(timelineStartMs = targetStart)
                        } else {
                            clip
                        }
                    }
                )
            } else {
                track
            }
        }
    )
}

/**
 * Moves a clip to another track and keeps its timeline start. It returns this when both track ids
 * are equal, when either track is missing or when the clip is not on the source track. Only the
 * target list is re-sorted by start; the source list keeps its order, minus the clip.
 */
fun Project.moveClipToTrack(
    sourceTrackId: String,
    targetTrackId: String,
    clipId: String
): Project {
    if (sourceTrackId == targetTrackId) return this
    val sourceTrack = tracks.firstOrNull { it.id == sourceTrackId } ?: return this
    if (tracks.none { it.id == targetTrackId }) return this
    val clip = sourceTrack.clips.firstOrNull { it.id == clipId } ?: return this
    return copy(
        tracks = tracks.map { track ->
            when (track.id) {
                sourceTrackId -> track.copy(clips = track.clips.filterNot { it.id == clipId })
                // Appending and then sorting places the moved clip among the target clips;
                // sortedBy is stable, so a clip with an equal start ends up after the existing
                // ones.
                targetTrackId -> track.copy(
                    clips = (track.clips + clip).sortedBy { it.timelineStartMs }
                )
                else -> track
            }
        }
    )
}

/**
 * Places a copy right after the original, at its end snapped to the grid. With a 250 interval, an
 * end of 3130 puts the copy at 3250, while an end of 3100 rounds down to 3000 and the copy
 * overlaps the original by 100 ms.
 */
fun Project.duplicateClip(
    trackId: String,
    clipId: String,
    newClipId: String,
    snapEnabled: Boolean,
    snapIntervalMs: Long
): Project {
    if (newClipId.isBlank()) return this
    val track = tracks.firstOrNull { it.id == trackId } ?: return this
    val clip = track.clips.firstOrNull { it.id == clipId } ?: return this
    // The new id must be free on every track, not only this one; a blank or taken id, or a missing
    // track or clip, leaves the project as it is.
    if (tracks.any { currentTrack -> currentTrack.clips.any { it.id == newClipId } }) return this

    val duplicate = clip.copy(
        id = newClipId,
        timelineStartMs = snapTimeMs(
            timeMs = clip.timelineEndMs,
            snapEnabled = snapEnabled,
            snapIntervalMs = snapIntervalMs
        )
    )
    return copy(
        tracks = tracks.map { currentTrack ->
            if (currentTrack.id == trackId) {
                currentTrack.copy(clips = (currentTrack.clips + duplicate).sortedBy { it.timelineStartMs })
            } else {
                currentTrack
            }
        }
    )
}

/**
 * The left piece keeps the clip id, and the right piece gets "<id>-split-<playheadMs>", or the
 * first free "<id>-split-<playheadMs>-2", "-3", … when an earlier split took that id. Keyframe
 * positions are relative to the clip start. Example: start 1000, duration 3000, playhead 2500
 * gives two 1500 ms pieces, and a keyframe at 1800 moves to 300 in the right piece. The inner
 * fades are zeroed so the cut plays straight through.
 */
fun Project.splitClipAtPlayhead(trackId: String, clipId: String, playheadMs: Long): Project =
    copy(
        tracks = tracks.map { track ->
            if (track.id != trackId) return@map track
            // buildList keeps clip order: the split clip is replaced in place by its left and then
            // its right piece, so both pieces sit where the original was.
            val updatedClips = buildList {
                track.clips.forEach { clip ->
                    if (clip.id != clipId) {
                        add(clip)
                        return@forEach
                    }
                    // Playhead offset into the clip. A playhead before the start makes this
                    // negative, and the check below then rejects the split, as it does when either
                    // piece would be shorter than MIN_EDITABLE_CLIP_MS.
                    val leftDuration = playheadMs - clip.timelineStartMs
                    val rightDuration = clip.durationMs - leftDuration
                    if (leftDuration < MIN_EDITABLE_CLIP_MS || rightDuration < MIN_EDITABLE_CLIP_MS) {
                        add(clip)
                    } else {
                        // Left piece keeps the start and the source in point; its source out point
                        // moves to the cut, its fade-in is capped at the new length, and only
                        // keyframes before the cut remain.
                        add(
                            clip.copy(
                                sourceOutMs = clip.sourceInMs + leftDuration,
                                fadeInMs = clip.fadeInMs.coerceAtMost(leftDuration),
                                fadeOutMs = 0,
                                volumeKeyframes = clip.volumeKeyframes
                                    .filter { it.positionMs < leftDuration }
                            )
                        )
                        // Right half: keyframes are rebased to the new clip start.
                        add(
                            clip.copy(
                                id = generateSequence(1) { it + 1 }
                                    .map { n -> "${clip.id}-split-$playheadMs" + if (n > 1) "-$n" else "" }
                                    .first { id -> tracks.none { t -> t.clips.any { it.id == id } } },
                                timelineStartMs = playheadMs,
                                sourceInMs = clip.sourceInMs + leftDuration,
                                fadeInMs = 0,
                                fadeOutMs = clip.fadeOutMs.coerceAtMost(rightDuration),
                                volumeKeyframes = clip.volumeKeyframes
                                    .filter { it.positionMs >= leftDuration }
                                    .map { it.copy(positionMs = it.positionMs - leftDuration) }
                            )
                        )
                    }
                }
            }
            // Tracks other than trackId return early above, so only this track's clip list is
            // replaced.
            track.copy(clips = updatedClips)
        }
    )

/**
 * Moves the clip start forward to the playhead and drops the trimmed head; the remaining audio
 * stays at the same timeline positions. Example: start 1000, duration 3000 and playhead 1400 give
 * a trim of 400, a new duration of 2600, a source in point 400 later, and a keyframe at 900 moved
 * to 500.
 */
fun Project.trimClipLeftToPlayhead(
    trackId: String,
    clipId: String,
    playheadMs: Long
): Project =
    copy(
        tracks = tracks.map { track ->
            if (track.id != trackId) return@map track
            track.copy(
                clips = track.clips.map { clip ->
                    if (clip.id != clipId) return@map clip
                    val trimDuration = playheadMs - clip.timelineStartMs
                    val newDuration = clip.durationMs - trimDuration
                    // Rejects a playhead at or before the start, which would extend rather than
                    // trim, and any trim that leaves less than MIN_EDITABLE_CLIP_MS.
                    if (trimDuration <= 0L || newDuration < MIN_EDITABLE_CLIP_MS) return@map clip
                    // Both fades are capped at the new length, since either may now be longer than
                    // the clip. Keyframes in the removed head are dropped and the rest shift back
                    // by the trim, so they stay at the same timeline time.
                    clip.copy(
                        timelineStartMs = playheadMs,
                        sourceInMs = clip.sourceInMs + trimDuration,
                        fadeInMs = clip.fadeInMs.coerceAtMost(newDuration),
                        fadeOutMs = clip.fadeOutMs.coerceAtMost(newDuration),
                        volumeKeyframes = clip.volumeKeyframes
                            .filter { it.positionMs >= trimDuration }
                            .map { keyframe -> keyframe.copy(positionMs = keyframe.positionMs - trimDuration) }
                    )
                }
            )
        }
    )

/**
 * Cuts the clip end back to the playhead by moving the source out point; the start and the source
 * in point stay. Example: start 1000, duration 3000 and playhead 2200 give a new duration of 1200,
 * and keyframes at 1200 or later are dropped.
 */
fun Project.trimClipRightToPlayhead(
    trackId: String,
    clipId: String,
    playheadMs: Long
): Project =
    copy(
        tracks = tracks.map { track ->
            if (track.id != trackId) return@map track
            track.copy(
                clips = track.clips.map { clip ->
                    if (clip.id != clipId) return@map clip
                    val newDuration = playheadMs - clip.timelineStartMs
                    // The playhead must leave at least MIN_EDITABLE_CLIP_MS and fall before the
                    // current end. A playhead at or past the end would not shorten the clip, so
                    // the clip is returned as it is.
                    if (newDuration < MIN_EDITABLE_CLIP_MS || newDuration >= clip.durationMs) return@map clip
                    clip.copy(
                        sourceOutMs = clip.sourceInMs + newDuration,
                        fadeInMs = clip.fadeInMs.coerceAtMost(newDuration),
                        fadeOutMs = clip.fadeOutMs.coerceAtMost(newDuration),
                        volumeKeyframes = clip.volumeKeyframes.filter { it.positionMs < newDuration }
                    )
                }
            )
        }
    )

/**
 * Removes the clip from one track and leaves a gap; rippleDeleteClip is the variant that closes
 * it. An unknown id gives an equal copy.
 */
fun Project.deleteClip(trackId: String, clipId: String): Project =
    copy(
        tracks = tracks.map { track ->
            if (track.id == trackId) {
                track.copy(clips = track.clips.filterNot { it.id == clipId })
            } else {
                track
            }
        }
    )

/**
 * Sets an absolute fade-in length clamped to [0, clip duration]: a 2000 ms fade on a 1200 ms clip
 * becomes 1200, and a negative value becomes 0.
 */
fun Project.setClipFadeIn(trackId: String, clipId: String, fadeMs: Long): Project =
    copy(
        tracks = tracks.map { track ->
            if (track.id != trackId) return@map track
            track.copy(
                clips = track.clips.map { clip ->
                    if (clip.id == clipId) {
                        clip.copy(fadeInMs = fadeMs.coerceIn(0L, clip.durationMs))
                    } else {
                        clip
                    }
                }
            )
        }
    )

/**
 * Same clamping as setClipFadeIn, applied to the fade-out length.
 */
fun Project.setClipFadeOut(trackId: String, clipId: String, fadeMs: Long): Project =
    copy(
        tracks = tracks.map { track ->
            if (track.id != trackId) return@map track
            track.copy(
                clips = track.clips.map { clip ->
                    if (clip.id == clipId) {
                        clip.copy(fadeOutMs = fadeMs.coerceIn(0L, clip.durationMs))
                    } else {
                        clip
                    }
                }
            )
        }
    )

/**
 * Reads the current fade-in and hands the sum to setClipFadeIn, which clamps it: a 300 ms fade
 * with a delta of -500 gives -200 and ends at 0. A missing track or clip returns this.
 */
fun Project.adjustClipFadeIn(trackId: String, clipId: String, deltaMs: Long): Project {
    val clip = tracks.firstOrNull { it.id == trackId }
        ?.clips
        ?.firstOrNull { it.id == clipId }
        ?: return this
    return setClipFadeIn(trackId, clipId, clip.fadeInMs + deltaMs)
}

/**
 * Same as adjustClipFadeIn for the fade-out, clamped by setClipFadeOut.
 */
fun Project.adjustClipFadeOut(trackId: String, clipId: String, deltaMs: Long): Project {
    val clip = tracks.firstOrNull { it.id == trackId }
        ?.clips
        ?.firstOrNull { it.id == clipId }
        ?: return this
    return setClipFadeOut(trackId, clipId, clip.fadeOutMs + deltaMs)
}

/**
 * Chains the two setters, so each builds its own copy; a missing clip passes through both
 * unchanged.
 */
fun Project.clearClipFades(trackId: String, clipId: String): Project =
    setClipFadeIn(trackId, clipId, 0L)
        .setClipFadeOut(trackId, clipId, 0L)

/**
 * Clamps clip gain to [0, 2], the same range that volume keyframes get below.
 */
fun Project.setClipGain(trackId: String, clipId: String, gain: Float): Project =
    copy(
        tracks = tracks.map { track ->
            if (track.id != trackId) return@map track
            track.copy(
                clips = track.clips.map { clip ->
                    if (clip.id == clipId) {
                        clip.copy(gain = gain.coerceIn(0f, 2f))
                    } else {
                        clip
                    }
                }
            )
        }
    )

/**
 * Adds delta to the current gain and lets setClipGain clamp it, so 1.9 plus 0.3 gives 2.0.
 */
fun Project.adjustClipGain(trackId: String, clipId: String, delta: Float): Project {
    val clip = tracks.firstOrNull { it.id == trackId }
        ?.clips
        ?.firstOrNull { it.id == clipId }
        ?: return this
    return setClipGain(trackId, clipId, clip.gain + delta)
}

/**
 * Finds neighbours in start order, but the returned track keeps its own clip order because only
 * fade values change. The next clip is tried first, and the previous one only when there is no
 * next clip or it does not overlap. With no overlap the project is returned unchanged; clip
 * positions never move.
 */
fun Project.applyCrossfade(trackId: String, clipId: String): Project {
    val track = tracks.firstOrNull { it.id == trackId } ?: return this
    val clips = track.clips.sortedBy { it.timelineStartMs }
    val clipIndex = clips.indexOfFirst { it.id == clipId }
    if (clipIndex < 0) return this

    val clip = clips[clipIndex]
    val next = clips.getOrNull(clipIndex + 1)
    if (next != null) {
        // The clip's fade-out and the next clip's fade-in both become the overlap, so the two
        // fades cover exactly the shared region.
        val overlap = crossfadeOverlapMs(clip, next)
        if (overlap > 0L) {
            return copy(
                tracks = tracks.map { currentTrack ->
                    if (currentTrack.id == trackId) {
                        currentTrack.copy(
                            clips = currentTrack.clips.map { currentClip ->
                                when (currentClip.id) {
                                    clip.id -> currentClip.copy(fadeOutMs = overlap)
                                    next.id -> currentClip.copy(fadeInMs = overlap)
                                    else -> currentClip
                                }
                            }
                        )
                    } else {
                        currentTrack
                    }
                }
            )
        }
    }

    // Reached only when the next clip is absent or does not overlap; for the first clip the index
    // is -1 and getOrNull gives null.
    val previous = clips.getOrNull(clipIndex - 1)
    if (previous != null) {
        val overlap = crossfadeOverlapMs(previous, clip)
        if (overlap > 0L) {
            return copy(
                tracks = tracks.map { currentTrack ->
                    if (currentTrack.id == trackId) {
                        currentTrack.copy(
                            clips = currentTrack.clips.map { currentClip ->
                                when (currentClip.id) {
                                    previous.id -> currentClip.copy(fadeOutMs = overlap)
                                    clip.id -> currentClip.copy(fadeInMs = overlap)
                                    else -> currentClip
                                }
                            }
                        )
                    } else {
                        currentTrack
                    }
                }
            )
        }
    }
    return this
}

/**
 * Overlap of two clips given in start order, capped by both durations and floored at 0. Example: a
 * first clip ending at 5000 and a second starting at 4600 give 400; a gap gives a negative value
 * and so 0; a short clip lying wholly inside a longer one is capped at its own duration.
 */
private fun crossfadeOverlapMs(first: Clip, second: Clip): Long =
    (first.timelineEndMs - second.timelineStartMs)
        .coerceAtMost(first.durationMs)
        .coerceAtMost(second.durationMs)
        .coerceAtLeast(0L)

// Snaps the clip's start or end to the nearest edge of another clip on the same track within the threshold.
fun Project.moveClipMagnetically(
    trackId: String,
    clipId: String,
    timelineStartMs: Long,
    thresholdMs: Long = 180L
): Project {
    // A missing track or clip returns this; the target start is clamped to 0 before any edge is
    // compared.
    val track = tracks.firstOrNull { it.id == trackId } ?: return this
    val movingClip = track.clips.firstOrNull { it.id == clipId } ?: return this
    val targetStart = timelineStartMs.coerceAtLeast(0L)
    val targetEnd = targetStart + movingClip.durationMs
    // Edges come only from the other clips on the same track, as start and end pairs in list
    // order.
    val candidates = track.clips
        .filterNot { it.id == clipId }
        .flatMap { listOf(it.timelineStartMs, it.timelineEndMs) }
    // Starting the best distance at threshold + 1 lets any edge within the threshold win, and the
    // strict < keeps the first of equal matches. With threshold 180, duration 1000 and target 2100
    // (end 3100), an edge at 2000 snaps the start at distance 100, and a later edge at 3000
    // matching the end at the same distance loses.
    var bestStart = targetStart
    var bestDistance = thresholdMs + 1L

    candidates.forEach { edge ->
        val startDistance = abs(targetStart - edge)
        if (startDistance <= thresholdMs && startDistance < bestDistance) {
            bestStart = edge
            bestDistance = startDistance
        }
        val endDistance = abs(targetEnd - edge)
        if (endDistance <= thresholdMs && endDistance < bestDistance) {
            // Matching the end puts the start one duration before the edge, clamped to 0 when the
            // edge is earlier than the clip is long.
            bestStart = (edge - movingClip.durationMs).coerceAtLeast(0L)
            bestDistance = endDistance
        }
    }

    // Snapping is off because the position is already exact, and moveClipTo would otherwise round
    // it to a grid.
    return moveClipTo(trackId, clipId, bestStart, snapEnabled = false, snapIntervalMs = 1L)
}

/**
 * Shifts the clip by deltaMs and then snaps magnetically with a tighter 80 ms threshold, so a
 * small nudge near another clip's edge ends on that edge.
 */
fun Project.nudgeClip(trackId: String, clipId: String, deltaMs: Long): Project {
    val track = tracks.firstOrNull { it.id == trackId } ?: return this
    val clip = track.clips.firstOrNull { it.id == clipId } ?: return this
    return moveClipMagnetically(
        trackId = trackId,
        clipId = clipId,
        timelineStartMs = (clip.timelineStartMs + deltaMs).coerceAtLeast(0L),
        thresholdMs = 80L
    )
}

/**
 * Deletes the clip and pulls back each remaining clip on the same track that starts at or after
 * the removed start, by the removed duration and clamped to 0. Removing a 2000 ms clip at 4000
 * moves a clip at 6500 to 4500 and leaves one at 3000 in place. Other tracks are untouched.
 */
fun Project.rippleDeleteClip(trackId: String, clipId: String): Project {
    val track = tracks.firstOrNull { it.id == trackId } ?: return this
    val removed = track.clips.firstOrNull { it.id == clipId } ?: return this
    val removedStart = removed.timelineStartMs
    val removedDuration = removed.durationMs
    return copy(
        tracks = tracks.map { currentTrack ->
            if (currentTrack.id != trackId) return@map currentTrack
            val remaining = currentTrack.clips.filterNot { it.id == clipId }
            currentTrack.copy(
                clips = remaining.map { clip ->
                    if (clip.timelineStartMs >= removedStart) {
                        clip.copy(timelineStartMs = (clip.timelineStartMs - removedDuration).coerceAtLeast(0L))
                    } else {
                        clip
                    }
                }
            )
        }
    )
}

// Crossfades the clip with its neighbour, moving the second clip so that the two overlap when needed.
fun Project.applySmartCrossfade(
    trackId: String,
    clipId: String,
    preferredDurationMs: Long = 500L
): Project {
    // Needs a known clip id and at least two clips on the track; otherwise it returns this.
    val track = tracks.firstOrNull { it.id == trackId } ?: return this
    val clips = track.clips.sortedBy { it.timelineStartMs }
    val index = clips.indexOfFirst { it.id == clipId }
    if (index < 0 || clips.size < 2) return this

    val first: Clip
    val second: Clip
    // A clip pairs with the clip after it, and the last clip pairs with the one before it.
    if (index < clips.lastIndex) {
        first = clips[index]
        second = clips[index + 1]
    } else {
        first = clips[index - 1]
        second = clips[index]
    }

    // Wanted overlap: the preferred duration, raised to MIN_EDITABLE_CLIP_MS and then capped by
    // the shorter clip.
    val overlap = preferredDurationMs
        .coerceAtLeast(MIN_EDITABLE_CLIP_MS)
        .coerceAtMost(minOf(first.durationMs, second.durationMs))
    // An existing overlap of at least MIN_EDITABLE_CLIP_MS is kept, cut down to the wanted
    // overlap; less or no overlap is replaced by the wanted one. With preferred 500 and a first
    // clip ending at 6000, a second clip at 6200 moves to 5500, one at 5700 stays, and one at 5200
    // (overlap 800) moves to 5500.
    val currentOverlap = (first.timelineEndMs - second.timelineStartMs)
        .coerceAtLeast(0L)
        .coerceAtMost(overlap)
    val targetOverlap = if (currentOverlap < MIN_EDITABLE_CLIP_MS) overlap else currentOverlap
    // Only the second clip moves; later clips on the track keep their places, so the move can open
    // a gap or an overlap with them.
    val targetSecondStart = (first.timelineEndMs - targetOverlap).coerceAtLeast(0L)

    return copy(
        tracks = tracks.map { currentTrack ->
            if (currentTrack.id != trackId) return@map currentTrack
            currentTrack.copy(
                clips = currentTrack.clips.map { clip ->
                    when (clip.id) {
                        first.id -> clip.copy(fadeOutMs = targetOverlap)
                        second.id -> clip.copy(
                            timelineStartMs = targetSecondStart,
                            fadeInMs = targetOverlap
                        )
                        else -> clip
                    }
                }
            )
        }
    )
}

/**
 * Turns the timeline position into a clip-relative one clamped to [0, duration], and clamps the
 * gain to [0, 2]. Example: a clip starting at 2000 and a timeline position of 2530 give position
 * 530.
 */
fun Project.setVolumeKeyframeAtTimelinePosition(
    trackId: String,
    clipId: String,
    timelinePositionMs: Long,
    gain: Float
): Project {
    val track = tracks.firstOrNull { it.id == trackId } ?: return this
    val clip = track.clips.firstOrNull { it.id == clipId } ?: return this
    val clipPositionMs = (timelinePositionMs - clip.timelineStartMs).coerceIn(0L, clip.durationMs)
    val keyframe = VolumeKeyframe(clipPositionMs, gain.coerceIn(0f, 2f))
    return copy(
        tracks = tracks.map { currentTrack ->
            if (currentTrack.id != trackId) return@map currentTrack
            currentTrack.copy(
                clips = currentTrack.clips.map { currentClip ->
                    if (currentClip.id != clipId) return@map currentClip
                    // The new keyframe replaces any keyframe within 40 ms of it, so with a
                    // keyframe at 500 a set at 530 leaves a single keyframe at 530; the list is
                    // then re-sorted by position.
                    currentClip.copy(
                        volumeKeyframes = (
                            currentClip.volumeKeyframes
                                .filterNot { abs(it.positionMs - clipPositionMs) <= 40L } + keyframe
                        ).sortedBy { it.positionMs }
                    )
                }
            )
        }
    )
}

/**
 * Adds delta to the gain heard at the position and stores the result there as a keyframe through
 * setVolumeKeyframeAtTimelinePosition, which clamps it.
 */
fun Project.adjustVolumeKeyframeAtTimelinePosition(
    trackId: String,
    clipId: String,
    timelinePositionMs: Long,
    delta: Float
): Project {
    val clip = tracks.firstOrNull { it.id == trackId }
        ?.clips
        ?.firstOrNull { it.id == clipId }
        ?: return this
    val currentPosition = (timelinePositionMs - clip.timelineStartMs).coerceIn(0L, clip.durationMs)
    val keyframe = clip.volumeKeyframes.minByOrNull { abs(it.positionMs - currentPosition) }
    // The base is the nearest keyframe's gain when that keyframe lies within 80 ms, otherwise the
    // clip gain. The setter replaces only keyframes within 40 ms, so a base keyframe 60 ms away
    // stays beside the new one.
    val base = if (keyframe != null && abs(keyframe.positionMs - currentPosition) <= 80L) {
        keyframe.gain
    } else {
        clip.gain
    }
    return setVolumeKeyframeAtTimelinePosition(
        trackId = trackId,
        clipId = clipId,
        timelinePositionMs = timelinePositionMs,
        gain = base + delta
    )
}

/**
 * Removes every keyframe of one clip and leaves its clip gain as it was.
 */
fun Project.clearClipVolumeKeyframes(trackId: String, clipId: String): Project =
    copy(
        tracks = tracks.map { track ->
            if (track.id != trackId) return@map track
            track.copy(
                clips = track.clips.map { clip ->
                    if (clip.id == clipId) {
                        clip.copy(volumeKeyframes = emptyList())
                    } else {
                        clip
                    }
                }
            )
        }
    )

/**
 * A marker within 40 ms of an existing one is refused, so one at 1030 is not added beside one at
 * 1000; negative positions become 0 and the list stays sorted by position.
 */
fun Project.addTimelineMarker(positionMs: Long, markerId: String): Project {
    val clamped = positionMs.coerceAtLeast(0L)
    if (markers.any { abs(it.positionMs - clamped) <= 40L }) return this
    return copy(
        markers = (markers + TimelineMarker(id = markerId, positionMs = clamped))
            .sortedBy { it.positionMs }
    )
}

/**
 * Takes the marker closest to the position, the first in list order on ties, and removes it only
 * when it lies within toleranceMs; with no markers or none close enough it returns this.
 */
fun Project.removeNearestTimelineMarker(positionMs: Long, toleranceMs: Long = 300L): Project {
    val nearest = markers.minByOrNull { abs(it.positionMs - positionMs) }
        ?: return this
    if (abs(nearest.positionMs - positionMs) > toleranceMs) return this
    return copy(markers = markers.filterNot { it.id == nearest.id })
}

/**
 * Latest marker position strictly before fromMs, or null; a marker exactly at fromMs is skipped,
 * so repeated jumps keep moving.
 */
fun Project.previousMarkerPosition(fromMs: Long): Long? =
    markers
        .map { it.positionMs }
        .filter { it < fromMs }
        .maxOrNull()

/**
 * Earliest marker position strictly after fromMs, or null.
 */
fun Project.nextMarkerPosition(fromMs: Long): Long? =
    markers
        .map { it.positionMs }
        .filter { it > fromMs }
        .minOrNull()

/**
 * Pastes a copy of sourceClip that keeps its fades, gain, source range and keyframes; only the id
 * and the start change, and the start is clamped to 0 without snapping. A blank or already used
 * id, or an unknown track, returns this.
 */
fun Project.pasteClipAt(
    trackId: String,
    sourceClip: Clip,
    newClipId: String,
    timelineStartMs: Long
): Project {
    if (newClipId.isBlank()) return this
    if (tracks.none { it.id == trackId }) return this
    if (tracks.any { currentTrack -> currentTrack.clips.any { it.id == newClipId } }) return this

    val pasted = sourceClip.copy(
        id = newClipId,
        timelineStartMs = timelineStartMs.coerceAtLeast(0L)
    )
    return copy(
        tracks = tracks.map { currentTrack ->
            if (currentTrack.id == trackId) {
                currentTrack.copy(clips = (currentTrack.clips + pasted).sortedBy { it.timelineStartMs })
            } else {
                currentTrack
            }
        }
    )
}

/**
 * Exact move without snapping, routed through moveClipTo with snapping off.
 */
fun Project.moveClipStartTo(trackId: String, clipId: String, timelineStartMs: Long): Project =
    moveClipTo(
        trackId = trackId,
        clipId = clipId,
        timelineStartMs = timelineStartMs,
        snapEnabled = false,
        snapIntervalMs = 1L
    )

/**
 * Collects clip starts and ends on all tracks and returns the latest one strictly before fromMs,
 * or null when there is none.
 */
fun Project.previousClipEdgePosition(fromMs: Long): Long? =
    tracks
        .flatMap { it.clips }
        .flatMap { listOf(it.timelineStartMs, it.timelineEndMs) }
        .filter { it < fromMs }
        .maxOrNull()

/**
 * Earliest clip start or end on any track strictly after fromMs, or null.
 */
fun Project.nextClipEdgePosition(fromMs: Long): Long? =
    tracks
        .flatMap { it.clips }
        .flatMap { listOf(it.timelineStartMs, it.timelineEndMs) }
        .filter { it > fromMs }
        .minOrNull()

/**
 * Orders all clips by start, then track id, then clip id, so clips sharing a start keep a fixed
 * order across tracks. An index of -1 (clip not found) or 0 (first clip) gives null.
 */
fun Project.previousClipIdentity(trackId: String, clipId: String): Pair<String, String>? {
    val ordered = tracks
        .flatMap { track -> track.clips.map { clip -> Triple(clip.timelineStartMs, track.id, clip.id) } }
        .sortedWith(compareBy<Triple<Long, String, String>> { it.first }.thenBy { it.second }.thenBy { it.third })
    val index = ordered.indexOfFirst { it.second == trackId && it.third == clipId }
    if (index <= 0) return null
    val previous = ordered[index - 1]
    return previous.second to previous.third
}

/**
 * Uses the same order as previousClipIdentity; a missing clip or the last clip gives null.
 */
fun Project.nextClipIdentity(trackId: String, clipId: String): Pair<String, String>? {
    val ordered = tracks
        .flatMap { track -> track.clips.map { clip -> Triple(clip.timelineStartMs, track.id, clip.id) } }
        .sortedWith(compareBy<Triple<Long, String, String>> { it.first }.thenBy { it.second }.thenBy { it.third })
    val index = ordered.indexOfFirst { it.second == trackId && it.third == clipId }
    if (index < 0 || index >= ordered.lastIndex) return null
    val next = ordered[index + 1]
    return next.second to next.third
}

/**
 * With no markers it returns this, so no copy is made.
 */
fun Project.clearTimelineMarkers(): Project {
    if (markers.isEmpty()) return this
    return copy(markers = emptyList())
}

/**
 * Latest clip end across all tracks, or 0 when there are no clips.
 */
fun Project.projectEndMs(): Long =
    tracks
        .flatMap { it.clips }
        .maxOfOrNull { it.timelineEndMs }
        ?: 0L
