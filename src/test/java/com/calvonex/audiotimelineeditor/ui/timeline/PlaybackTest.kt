/*
 * Tests timeline playback against ShadowMediaPlayer. Before each test, three content URIs are
 * given 10-second media. A create listener records every player's shadow in creation order, so
 * indexes into players follow the order in which the screen creates them. Screen tests switch off
 * the Compose clock's auto-advance and move time by hand, which drives both the playhead text and
 * the start of later clips. The other tests call the playback helpers directly: audibility from
 * mute and solo, clip gain from fades and keyframes, gain above one through a LoudnessEnhancer,
 * and creating, seeking and releasing players.
 */
package com.calvonex.audiotimelineeditor.ui.timeline

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import java.time.Duration
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calvonex.audiotimelineeditor.model.Clip
import com.calvonex.audiotimelineeditor.model.Project
import com.calvonex.audiotimelineeditor.model.Track
import com.calvonex.audiotimelineeditor.model.VolumeKeyframe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.util.DataSource

@RunWith(AndroidJUnit4::class)
class PlaybackTest {
    @get:Rule
    val rule = createComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Filled by the create listener set in registerSources.
     */
    private val players = mutableListOf<ShadowMediaPlayer>()

    private fun source(name: String) = "content://media/external/audio/media/$name"

    @Before
    fun registerSources() {
        listOf("a", "b", "c").forEach {
            // MediaInfo(10_000, 0) gives each source a 10 s duration and a preparation delay of 0.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(source(it))), ShadowMediaPlayer.MediaInfo(10_000, 0))
        }
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
    }

    @Test
    fun playStartsAudibleClipsInTurnAndStopReleasesThem() {
        // Track t1 plays a from 0 and late from 1,000 ms; t2 is muted.
        val project = Project(
            "p", "P",
            listOf(
                Track("t1", clips = listOf(Clip("a", source("a"), 0L, 0L, 2_000L), Clip("late", source("c"), 1_000L, 0L, 500L))),
                Track("t2", clips = listOf(Clip("b", source("b"), 0L, 0L, 2_000L)), isMuted = true),
            ),
        )
        rule.setContent { TimelineScreen(mutableStateOf(project)) }
        // From here on, time moves only through advanceTimeBy.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithContentDescription("Play").performClick()
        rule.mainClock.advanceTimeBy(500)
        // Players exist for a and late. Late's player is already created at 500 ms but is only
        // prepared, not started.
        assertEquals("the muted track has no player", 2, players.size)
        assertEquals(listOf(State.STARTED, State.PREPARED), players.map { it.state })
        // The playhead shows the 500 ms that were advanced.
        rule.onNodeWithTag(TimelineTestTags.PLAYHEAD_TIME).assertTextEquals("0:00.5")
        // At 1,100 ms the timeline has passed late's start at 1,000 ms.
        rule.mainClock.advanceTimeBy(600)
        assertEquals(State.STARTED, players[1].state)
        rule.onNodeWithContentDescription("Pause").performClick()
        // Pause pauses every running player without releasing it.
        assertEquals(listOf(State.PAUSED, State.PAUSED), players.map { it.state })
        rule.onNodeWithContentDescription("Stop").performClick()
        // Stop releases both players, moving them to END.
        assertEquals(listOf(State.END, State.END), players.map { it.state })
        // The playhead stays where playback stopped instead of returning to zero.
        rule.onNodeWithTag(TimelineTestTags.PLAYHEAD_TIME).assertTextEquals("0:01.1")
    }

    @Test
    fun aSourceThatEndsBeforeItsClipIsNotStartedAgain() {
        // This source is only 500 ms long, shorter than its 2,000 ms clip.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(source("short"))), ShadowMediaPlayer.MediaInfo(500, 0))
        rule.setContent { TimelineScreen(mutableStateOf(Project("p", "P", listOf(Track("t", clips = listOf(Clip("a", source("short"), 0L, 0L, 2_000L))))))) }
        rule.mainClock.autoAdvance = false
        rule.onNodeWithContentDescription("Play").performClick()
        rule.mainClock.advanceTimeBy(300)
        assertEquals(State.STARTED, players.single().state)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)) // the source plays to its end
        rule.mainClock.advanceTimeBy(300)
        // Advancing the Compose clock past the source's end must not restart the finished player.
        assertNotEquals(State.STARTED, players.single().state)
        // The playhead follows only the Compose clock, 300 + 300 ms; the looper time does not move
        // it.
        rule.onNodeWithTag(TimelineTestTags.PLAYHEAD_TIME).assertTextEquals("0:00.6")
    }

    @Test
    fun soloOutranksMuteAndUnsoloedTracks() {
        val muted = Track("m", isMuted = true, isSolo = true)
        val solo = Track("s", isSolo = true)
        val plain = Track("p")
        val project = Project("p", "P", listOf(muted, solo, plain))
        // A muted track stays silent even when soloed, and while another track is soloed, unsoloed
        // tracks are silent.
        assertEquals(listOf(false, true, false), project.tracks.map { project.isTrackAudible(it) })
        // With no solo anywhere, an unmuted track is audible.
        assertTrue(Project("p", "P", listOf(plain)).isTrackAudible(plain))
    }

    @Test
    fun gainFollowsFadesKeyframesAndGoesAboveOneThroughTheEnhancer() {
        val track = Track("t", gain = 0.5f)
        val clip = Clip(
            "c", source("a"), 0L, 0L, 400L, fadeInMs = 100L, fadeOutMs = 100L, gain = 2f,
            volumeKeyframes = listOf(VolumeKeyframe(300L, 0.5f), VolumeKeyframe(100L, 1f)),
        )
        // Same shape as the export test but without the source sample. 50 ms gives fade 0.5 × 2 ×
        // 0.5 = 0.5; 200 ms gives keyframe 0.75; 350 ms gives fade 0.5 × keyframe 0.5 = 0.25.
        assertEquals(0.5f, clipGainAt(track, clip, 50L), 0.001f)
        assertEquals(0.75f, clipGainAt(track, clip, 200L), 0.001f)
        assertEquals(0.25f, clipGainAt(track, clip, 350L), 0.001f)

        val player = MediaPlayer()
        // Above one, the player volume is held at 1 and the rest goes to a newly created
        // LoudnessEnhancer.
        val loud = applyPlaybackGain(PlaybackOutput(player, null), 1.5f)
        assertEquals(1f, shadowOf(player).leftVolume)
        // 20·log10(1.5) dB is 352 mB.
        assertEquals(352f, loud.loudnessEnhancer!!.targetGain, 0.5f)
        // Passing the previous output back in keeps its enhancer, now at target 0, while the
        // player takes 0.4.
        val quiet = applyPlaybackGain(loud, 0.4f)
        assertEquals(0.4f, shadowOf(player).leftVolume)
        assertEquals(0f, quiet.loudnessEnhancer!!.targetGain)
        // A gain of 0.9 on a fresh output creates no enhancer.
        assertFalse(applyPlaybackGain(PlaybackOutput(MediaPlayer(), null), 0.9f).loudnessEnhancer != null)
    }

    @Test
    fun playersAreSeekedIntoTheirClipAndReleasedTogether() {
        // a covers timeline 1,000 to 2,800 ms from source 200 ms; over ends at 500 ms, before the
        // playhead.
        val project = Project("p", "P", listOf(Track("t", clips = listOf(Clip("a", source("a"), 1_000L, 200L, 2_000L), Clip("over", source("b"), 0L, 0L, 500L)))))
        val outputs = mutableMapOf<PlaybackClipRef, PlaybackOutput>()
        // Fills outputs in place with a player for each clip under the playhead at 1,500 ms.
        createPlaybackPlayers(context, project, 1_500L, outputs)
        assertEquals(listOf("a"), outputs.keys.map { it.clip.id })
        // Runs pending main-looper work before the position is read.
        shadowOf(Looper.getMainLooper()).idle()
        // The 500 ms into the clip plus its source in point of 200 ms gives 700.
        assertEquals(700, outputs.values.single().player.currentPosition)
        releaseAllPlaybackPlayers(outputs)
        // Releasing also empties the map.
        assertTrue(outputs.isEmpty())
        assertEquals(State.END, players.single().state)
    }
}
