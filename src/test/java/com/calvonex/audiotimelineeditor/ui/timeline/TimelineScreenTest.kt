/*
 * Drives TimelineScreen through taps, typed times and touch gestures on a project held in one
 * shared state, then reads that state to check each edit. show must run first: it puts the given
 * clips on a single track-1 and sets the content. The helpers scroll each target into view before
 * clicking. goTo types into the screen's only text field and presses Go, and tapRow clicks a track
 * row at an x offset that maps to time at 80 px a second. The tests cover track and clip commands,
 * playhead moves, markers, undo history, clip dragging and panning.
 */
package com.calvonex.audiotimelineeditor.ui.timeline

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calvonex.audiotimelineeditor.model.Clip
import com.calvonex.audiotimelineeditor.model.Track
import com.calvonex.audiotimelineeditor.ui.theme.AudioTimelineEditorTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class TimelineScreenTest {
    @get:Rule
    val rule = createComposeRule()

    private val project = mutableStateOf(previewProject)
    /**
     * Declared as getters, so each read sees the latest project value.
     */
    private val tracks get() = project.value.tracks
    private val clips get() = tracks.flatMap { it.clips }

    private fun show(vararg clips: Clip) {
        project.value = previewProject.copy(tracks = listOf(Track("track-1", "Track 1", clips.toList())))
        rule.setContent { AudioTimelineEditorTheme { TimelineScreen(project) } }
    }

    /**
     * Every clip uses the same source from 0, and its length sets the clip's timeline span.
     */
    private fun clip(id: String, startMs: Long, durationMs: Long = 2_000L) =
        Clip(id, "content://media/external/audio/media/1", startMs, 0L, durationMs)

    private fun tap(tag: String) = rule.onNodeWithTag(tag).performScrollTo().performClick()

    private fun tapText(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    private fun goTo(time: String) {
        // hasSetTextAction must match exactly one node, the time field.
        rule.onNode(hasSetTextAction()).performScrollTo().performTextReplacement(time)
        tapText("Go")
    }

    /** Zoom 1 is 80 px a second: x 40 is 500 ms into the row. */
    private fun tapRow(trackId: String, x: Float) =
        rule.onNodeWithTag(TimelineTestTags.trackViewport(trackId)).performScrollTo().performTouchInput { click(Offset(x, centerY)) }

    @Test
    fun trackButtonsEditTheSelectedTrack() {
        show(clip("a", 0L))
        // The added track becomes the selected one, so the commands below act on tracks[1].
        tap(TimelineTestTags.ADD_TRACK)
        assertEquals(listOf("track-1", "track-2"), tracks.map { it.id })
        tap(TimelineTestTags.TRACK_MUTE)
        tap(TimelineTestTags.TRACK_SOLO)
        // Two steps of 0.1 raise the gain from 1 to 1.2.
        tap(TimelineTestTags.TRACK_GAIN_UP)
        tap(TimelineTestTags.TRACK_GAIN_UP)
        assertTrue(tracks[1].isMuted && tracks[1].isSolo)
        assertEquals(1.2f, tracks[1].gain, 0.001f)
        tap(TimelineTestTags.TRACK_GAIN_DOWN)
        assertEquals(1.1f, tracks[1].gain, 0.001f)
        tap(TimelineTestTags.TRACK_GAIN_RESET)
        assertEquals(1f, tracks[1].gain)
        tap(TimelineTestTags.MOVE_TRACK_UP)
        assertEquals(listOf("track-2", "track-1"), tracks.map { it.id })
        tap(TimelineTestTags.MOVE_TRACK_DOWN)
        // The duplicate takes the id track-3 and lands last.
        tap(TimelineTestTags.DUPLICATE_TRACK)
        assertEquals(listOf("track-1", "track-2", "track-3"), tracks.map { it.id })
        // An empty track is removed without a prompt.
        tap(TimelineTestTags.REMOVE_TRACK)
        assertEquals(2, tracks.size)
        // x 40 is 500 ms, on clip a, which selects track-1.
        tapRow("track-1", 40f)
        tap(TimelineTestTags.REMOVE_TRACK)
        // A track that holds clips asks first, and Delete track confirms.
        assertEquals("a track with clips stays", 2, tracks.size)
        tapText("Delete track")
        assertEquals(listOf("track-2"), tracks.map { it.id })
        tap(TimelineTestTags.ADD_TRACK)
        // Both remaining tracks are empty, yet one is kept.
        tapText("Remove all empty")
        assertEquals(1, tracks.size)
    }

    @Test
    fun clipButtonsEditTheSelectedClip() {
        show(clip("a", 0L), clip("b", 4_000L))
        // Selects clip a, which spans 0 to 2,000 ms; b starts at 4,000 ms.
        tapRow("track-1", 40f)
        goTo("1")
        // Splitting at the 1 s playhead leaves a at 0 to 1,000 ms and a-split-1000 after it.
        tap(TimelineTestTags.SPLIT)
        assertEquals(listOf(0L to 1_000L, 1_000L to 2_000L), clips.take(2).map { it.timelineStartMs to it.timelineEndMs })
        tapText("Fade in +")
        tapText("Clip gain +")
        tapText("Keyframe +")
        val a = clips.first { it.id == "a" }
        // Fade in + added 250 ms, Clip gain + added 0.1 and Keyframe + added one keyframe.
        assertEquals(250L, a.fadeInMs)
        assertEquals(1.1f, a.gain, 0.001f)
        assertEquals(1, a.volumeKeyframes.size)
        tapText("Copy")
        goTo("6")
        // The pasted copy starts at the 6 s playhead.
        tapText("Paste")
        assertEquals(6_000L, clips.first { it.id == "a-paste-1" }.timelineStartMs)
        tapText("Previous clip")
        // Previous clip selects b, the clip before the pasted one. Ripple delete removes b and
        // pulls the paste left by b's 2,000 ms, from 6,000 to 4,000.
        tapText("Ripple delete")
        assertEquals(listOf("a", "a-split-1000", "a-paste-1"), clips.map { it.id })
        assertEquals(4_000L, clips.last().timelineStartMs)
        tap(TimelineTestTags.ADD_TRACK)
        // x 120 is 1,500 ms, inside a-split-1000, which is then moved onto the new track.
        tapRow("track-1", 120f)
        tapText("To track below")
        assertEquals(listOf("a-split-1000"), tracks[1].clips.map { it.id })
        // Starting at 1,000 ms, one snapped step forward and then, with snap off, one free step
        // back end at 1,400 ms.
        tapText("Nudge +")
        tap(TimelineTestTags.SNAP_TOGGLE)
        tapText("Nudge -")
        assertEquals("a snap step, then a free nudge", 1_400L, tracks[1].clips.single().timelineStartMs)
    }

    @Test
    fun playheadFollowsButtonsRulerAndTypedTime() {
        show(clip("a", 0L, 3_500L))
        val time = rule.onNodeWithTag(TimelineTestTags.PLAYHEAD_TIME)
        // Steps move the playhead by 100 ms, and End goes to the clip's end at 3,500 ms.
        tap(TimelineTestTags.PLAYHEAD_STEP_FORWARD)
        time.assertTextEquals("0:00.1")
        tap(TimelineTestTags.PLAYHEAD_END)
        time.assertTextEquals("0:03.5")
        tap(TimelineTestTags.PLAYHEAD_STEP_BACK)
        time.assertTextEquals("0:03.4")
        tap(TimelineTestTags.PLAYHEAD_START)
        time.assertTextEquals("0:00.0")
        // A comma is taken as the decimal point, and the playhead may go past the content's end.
        goTo("1:05,5")
        time.assertTextEquals("1:05.5")
        // This time is rejected with a message and leaves the playhead where it was.
        goTo("1:75")
        rule.onNodeWithText("Invalid time: 1:75").assertExists()
        time.assertTextEquals("1:05.5")
        // 80 px on the ruler is 1 s at zoom 1.
        rule.onNodeWithTag(TimelineTestTags.TIMELINE_RULER).performScrollTo().performTouchInput { click(Offset(80f, centerY)) }
        time.assertTextEquals("0:01.0")
    }

    @Test
    fun markersAreAddedRemovedAndSteppedTo() {
        show(clip("a", 0L, 5_000L))
        val time = rule.onNodeWithTag(TimelineTestTags.PLAYHEAD_TIME)
        // With no markers, Next goes to the clip's end at 5 s.
        rule.onNodeWithContentDescription("Next").performClick()
        time.assertTextEquals("0:05.0")
        goTo("1")
        tapText("Add marker")
        goTo("3")
        tapText("Add marker")
        // A second marker at the same position is not added.
        tapText("Add marker")
        assertEquals(listOf(1_000L, 3_000L), project.value.markers.map { it.positionMs })
        rule.onNodeWithContentDescription("Previous").performClick()
        time.assertTextEquals("0:01.0")
        rule.onNodeWithContentDescription("Next").performClick()
        time.assertTextEquals("0:03.0")
        // Removes the marker at the playhead, at 3 s.
        tapText("Remove marker")
        assertEquals(listOf(1_000L), project.value.markers.map { it.positionMs })
        tapText("Clear markers")
        assertTrue(project.value.markers.isEmpty())
    }

    @Test
    fun undoAndRedoWalkTheHistory() {
        show()
        tap(TimelineTestTags.ADD_TRACK)
        tap(TimelineTestTags.ADD_TRACK)
        // The first undo drops the second added track.
        tap(TimelineTestTags.UNDO)
        assertEquals(2, tracks.size)
        tap(TimelineTestTags.UNDO)
        assertEquals(1, tracks.size)
        // Undo is disabled at the start of the history.
        rule.onNodeWithTag(TimelineTestTags.UNDO).assertIsNotEnabled()
        tap(TimelineTestTags.REDO)
        assertEquals(2, tracks.size)
        // A new edit after an undo clears redo.
        tap(TimelineTestTags.TRACK_MUTE)
        rule.onNodeWithTag(TimelineTestTags.REDO).assertIsNotEnabled()
    }

    @Test
    fun draggingAClipMovesItWithSnap() {
        show(clip("a", 0L))
        rule.onNodeWithTag(TimelineTestTags.trackViewport("track-1")).performScrollTo().performTouchInput {
            // From 500 ms into the clip, 84 px to the right is 1,050 ms, which snaps the clip's
            // start to 1,000 ms.
            down(Offset(40f, centerY))
            repeat(4) { moveBy(Offset(21f, 0f)) }
            up()
        }
        assertEquals(1_000L, clips.single().timelineStartMs)
        // The whole drag is one undo step.
        tap(TimelineTestTags.UNDO)
        assertEquals(0L, clips.single().timelineStartMs)
    }

    @Test
    fun aClipDragsDownOntoATrackAddedBelowIt() {
        show(clip("a", 0L))
        tapRow("track-1", 40f)
        tap(TimelineTestTags.ADD_TRACK)
        rule.onNodeWithTag(TimelineTestTags.trackViewport("track-1")).performScrollTo().performTouchInput {
            // 60 px down in three moves lands the clip on the track below.
            down(Offset(40f, centerY))
            repeat(3) { moveBy(Offset(0f, 20f)) }
            up()
        }
        assertEquals(listOf("a"), tracks[1].clips.map { it.id })
    }

    @Test
    fun holdingThenDraggingPansTheTimeline() {
        show(clip("a", 1_000L))
        for (tag in listOf(TimelineTestTags.TIMELINE_RULER, TimelineTestTags.trackViewport("track-1"))) {
            val node = rule.onNodeWithTag(tag).performScrollTo()
            node.performTouchInput {
                // Holding for 1 s before moving turns the drag into a pan.
                down(Offset(100f, centerY))
                advanceEventTime(1_000L)
                repeat(2) { moveBy(Offset(-8f, 0f)) }
            }
            // Frames come between the moves, as on a device.
            rule.waitForIdle()
            node.performTouchInput {
                repeat(8) { moveBy(Offset(-8f, 0f)) }
                up()
            }
        }
        assertEquals("the held clip stays put", 1_000L, clips.single().timelineStartMs)
        // 80 px is 1 s into the view and 2.8 s is read, so the two pans together scrolled the view
        // by 1.8 s.
        rule.onNodeWithTag(TimelineTestTags.TIMELINE_RULER).performTouchInput { click(Offset(80f, centerY)) }
        rule.onNodeWithTag(TimelineTestTags.PLAYHEAD_TIME).assertTextEquals("0:02.8")
    }
}
