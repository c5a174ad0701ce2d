/*
 * Tests song import and waveforms. Songs are rows inserted into the MediaStore audio table through
 * the content resolver. Songs whose audio should decode also get raw PCM registered with
 * ShadowMediaExtractor under the same URI. The picker tests show TimelineScreen over the shared
 * project state, open the picker, wait for its IO-loaded list, add a song and read the resulting
 * clip back from project. The remaining tests call WaveformRepository directly through load, which
 * runs it on the main dispatcher while pumping the main looper, and use reflection and file writes
 * to make it read its disk cache.
 */
package com.calvonex.audiotimelineeditor.ui.timeline

import android.content.ContentValues
import android.content.Context
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calvonex.audiotimelineeditor.model.Clip
import com.calvonex.audiotimelineeditor.model.Project
import com.calvonex.audiotimelineeditor.model.Track
import com.calvonex.audiotimelineeditor.ui.theme.AudioTimelineEditorTheme
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(AndroidJUnit4::class)
class SongImportTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Shared with the screen, so each UI action can be checked by reading project.value.
     */
    private val project = mutableStateOf(previewProject)

    private fun show() = rule.setContent { AudioTimelineEditorTheme { TimelineScreen(project) } }

    /**
     * Returns the new row's URI, which serves both as the picker entry and as the clip source.
     */
    private fun insertSong(title: String, durationMs: Long, mimeType: String = "audio/mpeg"): Uri =
        context.contentResolver.insert(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            ContentValues().apply {
                put(MediaStore.Audio.Media.TITLE, title)
                put(MediaStore.Audio.Media.ARTIST, "Artist")
                // A zero duration keeps a song out of the picker, as the Silent row shows.
                put(MediaStore.Audio.Media.DURATION, durationMs)
                put(MediaStore.Audio.Media.MIME_TYPE, mimeType)
            },
        )!!

    /** 16-bit mono PCM that the default decoder passes through; 100 Hz puts a second in one buffer. */
    private fun registerPcm(uri: Uri, rate: Int = 100, frames: Int = 100): Uri {
        val bytes = ByteBuffer.allocate(frames * 2).order(ByteOrder.LITTLE_ENDIAN)
        // Samples climb 0, 3,000 and so on up to 27,000, repeating every 10 frames, so the
        // waveform has nonzero peaks.
        repeat(frames) { bytes.putShort(((it % 10) * 3_000).toShort()) }
        // With the defaults, 100 frames at 100 Hz make 1 s of audio, matching the 1,000 ms song.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(context, uri), MediaFormat.createAudioFormat("audio/raw", rate, 1), bytes.array())
        return uri
    }

    private fun openPickerAndWaitFor(text: String) {
        rule.onNodeWithText("Import song").performClick()
        // The song list is read off the main thread, so the test polls for the rows.
        waitForIo { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(text).assertExists()
    }

    /** Songs and waveforms are loaded on IO threads, which the test's idling does not wait for. */
    private fun waitForIo(done: () -> Boolean) =
        repeat(1_200) { if (!done()) { Thread.sleep(25); rule.waitForIdle() } }

    /**
     * Under the test rule the screen's coroutines resume on the IO thread, not the main one, so a
     * waveform still in progress could write over an undo; cached first, it arrives in one step.
     */
    private fun cacheWaveform(uri: Uri) = load(uri, maxPoints = 4_096)

    @Test
    fun aPickedSongBecomesAClipWithItsWaveform() {
        val uri = registerPcm(insertSong("Morning", 1_000L))
        // Done before the screen exists, so adding the song finds the waveform already cached.
        cacheWaveform(uri)
        insertSong("Silent", 0L)
        show()
        openPickerAndWaitFor("Morning")
        rule.onNodeWithText("Silent").assertDoesNotExist()
        // The subtitle is the artist plus the 1,000 ms duration, formatted as 0:01.0.
        rule.onNodeWithText("Artist · 0:01.0").assertExists()
        rule.onNodeWithText("Add").performClick()
        // Waits until the added clip exists and carries peaks.
        waitForIo { project.value.tracks[0].clips.singleOrNull()?.waveformPeaks.isNullOrEmpty() == false }
        val clip = project.value.tracks[0].clips.single()
        assertEquals(listOf(uri.toString(), "audio/mpeg"), listOf(clip.sourceUri, clip.sourceMimeType))
        // The clip is placed at the timeline start and spans the whole 1,000 ms source.
        assertEquals(listOf(0L, 0L, 1_000L, 1_000L), listOf(clip.timelineStartMs, clip.sourceInMs, clip.sourceOutMs, clip.waveformSourceDurationMs))
        assertFalse(clip.audioOnlyFromVideo)
        assertTrue(clip.waveformPeaks.isNotEmpty())
        // One undo removes the clip, so the waveform's arrival is not a separate history step
        // ahead of it.
        rule.onNodeWithTag(TimelineTestTags.UNDO).performClick()
        assertTrue(project.value.tracks[0].clips.isEmpty())
    }

    @Test
    fun anArrivedWaveformStaysOnEveryClipOfItsSourceThroughUndo() {
        val uri = registerPcm(insertSong("Morning", 1_000L))
        cacheWaveform(uri)
        // An existing clip of the same source, at 2,000 ms and without peaks.
        project.value = Project("p", "P", listOf(Track("t", clips = listOf(Clip("earlier", uri.toString(), 2_000L, 0L, 1_000L)))))
        show()
        openPickerAndWaitFor("Morning")
        rule.onNodeWithText("Add").performClick()
        // Both the earlier clip and the added one receive the peaks.
        waitForIo { project.value.tracks[0].clips.all { it.waveformPeaks.isNotEmpty() } }
        rule.onNodeWithTag(TimelineTestTags.UNDO).performClick() // back to the project from before the waveform
        // The earlier clip keeps its peaks after undo, so the waveform is applied to the restored
        // project too.
        assertTrue(project.value.tracks[0].clips.single().waveformPeaks.isNotEmpty())
    }

    @Test
    fun anEmptyLibrarySaysSo() {
        show()
        // Nothing was inserted into the MediaStore, so the picker shows its empty message.
        openPickerAndWaitFor("No songs found")
    }

    @Test
    fun previewPlaysPausesWithTheActivityAndIsReleased() {
        val uri = insertSong("Evening", 2_000L)
        // The preview player needs media info registered for this URI.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), ShadowMediaPlayer.MediaInfo(2_000, 0))
        val players = mutableListOf<ShadowMediaPlayer>()
        // Collects the preview player's shadow when it is created.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        show()
        openPickerAndWaitFor("Evening")
        rule.onNodeWithText("Play").performClick()
        assertEquals(ShadowMediaPlayer.State.STARTED, players.single().state)
        // Moving the activity back to STARTED pauses it, which must pause the preview.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        assertEquals(ShadowMediaPlayer.State.PAUSED, players.single().state)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        // On resume the preview stays paused and offers Play again.
        rule.onNodeWithText("Play").assertExists()
        rule.onNodeWithText("Close").performClick()
        // Closing the picker releases the player.
        assertEquals(ShadowMediaPlayer.State.END, players.single().state)
    }

    /**
     * The single file in the waveform cache directory; single throws if there is none or more than
     * one.
     */
    private val cacheFile get() = File(context.filesDir, "waveform-cache-v4").listFiles()!!.single()

    private fun load(uri: Uri, maxPoints: Int = 64, onProgress: suspend (WaveformData) -> Unit = {}): WaveformData? {
        // The repository reports progress on the main thread, which the test must keep running.
        val result = CoroutineScope(Dispatchers.Main).async {
            WaveformRepository(context).loadOrGenerate(uri, 1_000L, maxPoints = maxPoints, onProgress = onProgress)
        }
        // The test thread is the main looper's, so the loop must idle it for the queued
        // main-thread work to run. The sleep gives the IO threads time to work.
        while (!result.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // result is already complete, so this only unwraps its value or exception.
        return runBlocking { result.await() }
    }

    private fun forgetMemoryCache() {
        // memoryCache is a static field, read with a null receiver and shared by every
        // WaveformRepository. Clearing it forces the next load to go to the disk file.
        val field = WaveformRepository::class.java.getDeclaredField("memoryCache").apply { isAccessible = true }
        (field.get(null) as MutableMap<*, *>).clear()
    }

    @Test
    fun waveformIsReportedInPartsThenCachedOnDisk() {
        val uri = registerPcm(Uri.parse("file:///songs/cached.wav"))
        val parts = mutableListOf<WaveformData>()
        // maxPoints defaults to 64 here.
        val decoded = load(uri) { parts += it }!!
        // Progress updates are partial and never marked complete.
        assertTrue(parts.isNotEmpty() && parts.none { it.complete })
        assertTrue(decoded.complete && decoded.peaks.size == 64)

        // Read back from disk by a new repository: the file's peaks are what it returns.
        forgetMemoryCache()
        // Writes a file the repository accepts: the same leading int, then 4, a 1,000 ms duration
        // and a count of 64, followed by 64 peaks of 0.5.
        DataOutputStream(cacheFile.outputStream()).use { out ->
            out.writeInt(0x41545746); out.writeInt(4); out.writeLong(1_000L); out.writeInt(64)
            repeat(64) { out.writeFloat(0.5f) }
        }
        // The 0.5 peaks prove the data came from disk rather than from decoding.
        assertEquals(List(64) { 0.5f }, load(uri)!!.peaks)

        // A mismatched header, then a corrupt file, are dropped and the waveform decoded again.
        for (bad in listOf(byteArrayOf(0x41, 0x54, 0x57, 0x46, 0, 0, 0, 9), byteArrayOf(1, 2, 3))) {
            // Cleared again, or the memory cache from the previous load would answer.
            forgetMemoryCache()
            // First the valid leading int followed by 9 where 4 was written, then three bytes, too
            // short for any header.
            cacheFile.writeBytes(bad)
            // Both bad files are dropped and the audio decoded afresh, giving the first run's
            // peaks.
            assertEquals(decoded.peaks, load(uri)!!.peaks)
            // The cache file is rewritten with a good header.
            assertEquals(0x41545746, DataInputStream(cacheFile.inputStream()).use { it.readInt() })
        }
    }

    @Test
    fun aSourceWithoutAudioHasNoWaveform() {
        // No track was registered for this URI, so there is no audio to decode and load returns
        // null.
        assertNull(load(Uri.parse("file:///songs/none.wav")))
    }
}
