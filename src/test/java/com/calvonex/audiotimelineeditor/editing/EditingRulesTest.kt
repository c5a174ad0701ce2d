/*
 * Checks the Project editing rules on one track t, with clips given by id, start and length. It
 * covers splits and trims, which refuse to leave a 40 ms piece, ripple delete, crossfades,
 * magnetic and grid snapping, unique ids and marker tolerances. A refused edit returns a project
 * equal to its input.
 */
package com.calvonex.audiotimelineeditor.editing

import com.calvonex.audiotimelineeditor.model.Clip
import com.calvonex.audiotimelineeditor.model.Project
import com.calvonex.audiotimelineeditor.model.Track
import com.calvonex.audiotimelineeditor.model.VolumeKeyframe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class EditingRulesTest {
    private fun clip(id: String, startMs: Long, durationMs: Long = 1_000L, keyframes: List<VolumeKeyframe> = emptyList()) =
        Clip(id, "content://song/$id", startMs, 0L, durationMs, volumeKeyframes = keyframes)

    private fun project(vararg clips: Clip) = Project("p", "P", listOf(Track("t", "T", clips.toList())))

    private fun Project.clip(id: String) = tracks.flatMap { it.clips }.first { it.id == id }

    @Test
    fun splitKeepsBothPiecesLongEnoughAndRebasesKeyframes() {
        val p = project(clip("a", 1_000L, 3_000L, listOf(VolumeKeyframe(200L, 0.5f), VolumeKeyframe(1_800L, 1.5f))))
        // Clip a spans 1000..4000. Splitting at 2500 keeps 1500 ms on the left, with the keyframe
        // at 200. The right piece starts at 2500 with source in 1500, and its keyframe at 1800 is
        // rebased to 300.
        val split = p.splitClipAtPlayhead("t", "a", 2_500L)
        assertEquals(listOf(200L), split.clip("a").volumeKeyframes.map { it.positionMs })
        assertEquals(1_500L, split.clip("a").durationMs)
        val right = split.clip("a-split-2500")
        assertEquals(listOf(1_000L + 1_500L, 1_500L, 300L), listOf(right.timelineStartMs, right.sourceInMs, right.volumeKeyframes.single().positionMs))
        // Cuts that leave 40 ms on either side, or fall outside the clip, change nothing.
        assertEquals(p, p.splitClipAtPlayhead("t", "a", 1_040L))
        assertEquals(p, p.splitClipAtPlayhead("t", "a", 3_960L))
        assertEquals(p, p.splitClipAtPlayhead("t", "a", 500L))
    }

    @Test
    fun trimsOnlyShortenAndRebaseKeyframes() {
        val p = project(clip("a", 1_000L, 2_000L, listOf(VolumeKeyframe(500L, 1f))))
        // Trimming 1000..3000 on the left to 1400 moves source in by 400, leaves 1600 ms and
        // shifts the keyframe from 500 to 100.
        val left = p.trimClipLeftToPlayhead("t", "a", 1_400L).clip("a")
        assertEquals(listOf(1_400L, 400L, 1_600L, 100L), listOf(left.timelineStartMs, left.sourceInMs, left.durationMs, left.volumeKeyframes.single().positionMs))
        // 900 would lengthen the clip and 2960 would leave 40 ms, so both are ignored; the
        // right-trim cases below mirror this.
        assertEquals(p, p.trimClipLeftToPlayhead("t", "a", 900L))
        assertEquals(p, p.trimClipLeftToPlayhead("t", "a", 2_960L))
        assertEquals(500L, p.trimClipRightToPlayhead("t", "a", 1_500L).clip("a").durationMs)
        assertEquals(p, p.trimClipRightToPlayhead("t", "a", 3_000L))
        assertEquals(p, p.trimClipRightToPlayhead("t", "a", 1_040L))
    }

    @Test
    fun rippleDeleteShiftsOnlyLaterClipsOfTheTrack() {
        // b covers 1000..2000. c, which comes after it, moves back 1000 ms, while overlap, which
        // starts before b, stays at 800.
        val p = project(clip("a", 0L), clip("overlap", 800L, 2_000L), clip("b", 1_000L), clip("c", 3_000L))
        val rippled = p.rippleDeleteClip("t", "b")
        assertEquals(listOf(0L, 800L, 2_000L), rippled.tracks[0].clips.map { it.timelineStartMs })
    }

    @Test
    fun crossfadesFadeOverlapsAndSmartOneMakesThem() {
        val overlapping = project(clip("a", 0L, 2_000L), clip("b", 1_500L, 300L))
        // b overlaps a over 1500..1800, so both fades get 300 ms. The touching pair has no overlap
        // and is left alone.
        val faded = overlapping.applyCrossfade("t", "a")
        assertEquals(300L to 300L, faded.clip("a").fadeOutMs to faded.clip("b").fadeInMs)
        val apart = project(clip("a", 0L, 2_000L), clip("b", 2_000L, 2_000L))
        assertEquals(apart, apart.applyCrossfade("t", "b"))
        // Smart crossfade aims for a 500 ms overlap: the touching b moves to 1500 and an 800 ms
        // overlap shrinks to 500, while a smaller 300 ms overlap is kept as is.
        val smart = apart.applySmartCrossfade("t", "b")
        assertEquals(listOf(1_500L, 500L, 500L), listOf(smart.clip("b").timelineStartMs, smart.clip("a").fadeOutMs, smart.clip("b").fadeInMs))
        val wide = project(clip("a", 0L, 2_000L), clip("b", 1_200L, 2_000L)).applySmartCrossfade("t", "a")
        assertEquals(1_500L to 500L, wide.clip("b").timelineStartMs to wide.clip("b").fadeInMs)
        val kept = project(clip("a", 0L, 2_000L), clip("b", 1_700L, 2_000L)).applySmartCrossfade("t", "a")
        assertEquals(1_700L to 300L, kept.clip("b").timelineStartMs to kept.clip("b").fadeInMs)
    }

    @Test
    fun magneticMovesSnapToNearbyEdges() {
        val p = project(clip("a", 0L), clip("b", 4_000L))
        // a is 1000 ms long. At 2950 its end is 50 ms from b's start, so it snaps to 3000. At 4150
        // its start snaps to b's 4000. At 2500 no edge is near, so it stays.
        assertEquals(3_000L, p.moveClipMagnetically("t", "a", 2_950L).clip("a").timelineStartMs)
        assertEquals(4_000L, p.moveClipMagnetically("t", "a", 4_150L).clip("a").timelineStartMs)
        assertEquals(2_500L, p.moveClipMagnetically("t", "a", 2_500L).clip("a").timelineStartMs)
        val touching = project(clip("a", 3_000L), clip("b", 4_000L))
        // A 10 ms nudge of a clip that touches b leaves it at 3000, and a 500 ms grid rounds 1249
        // down to 1000.
        assertEquals(3_000L, touching.nudgeClip("t", "a", 10L).clip("a").timelineStartMs)
        assertEquals(1_000L, p.moveClipTo("t", "a", 1_249L, snapEnabled = true, snapIntervalMs = 500L).clip("a").timelineStartMs)
    }

    @Test
    fun newIdsStayUniqueAcrossTheProject() {
        val p = project(clip("a", 0L), clip("a-track-copy-1", 2_000L))
        // Duplicating under a taken id, adding a track with an existing id and pasting as an
        // existing clip id are all refused. Duplicating a track bumps the copy number past the
        // taken a-track-copy-1.
        assertEquals(p, p.duplicateClip("t", "a", "a-track-copy-1", snapEnabled = false, snapIntervalMs = 1L))
        assertEquals(p, p.addTrack("t", "Again"))
        val copied = p.duplicateTrack("t", "t2", "Copy")
        assertEquals(listOf("a-track-copy-2", "a-track-copy-1-track-copy-1"), copied.tracks[1].clips.map { it.id })
        assertEquals(p, p.pasteClipAt("t", p.clip("a"), "a", 5_000L))
    }

    @Test
    fun markersKeepTheirTolerances() {
        val p = project().addTimelineMarker(1_000L, "m1")
        // A marker 40 ms from an existing one is not added, and the same instance comes back; 41
        // ms away is enough to add it. Removal reaches a marker 300 ms away but not 301 ms, and a
        // marker exactly at the position does not count as next.
        assertSame(p, p.addTimelineMarker(1_040L, "m2"))
        assertEquals(2, p.addTimelineMarker(1_041L, "m2").markers.size)
        assertSame(p, p.removeNearestTimelineMarker(1_301L))
        assertEquals(0, p.removeNearestTimelineMarker(1_300L).markers.size)
        assertEquals(null, p.nextMarkerPosition(1_000L))
    }
}
