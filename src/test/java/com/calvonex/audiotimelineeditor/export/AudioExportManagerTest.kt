/*
 * Exercises AudioExportManager.export end to end under Robolectric. Each source is raw 16-bit PCM
 * registered with ShadowMediaExtractor under a file URI, so the source helpers must run before the
 * export that names those URIs in its clips. A Project built from tracks and clips is exported to
 * a file in the temporary folder, and the written bytes are inspected. WAV output is read as a
 * 44-byte header followed by 16-bit stereo frames at 44.1 kHz, sampled at chosen milliseconds by
 * assertFrame. Other formats are checked by their first bytes or their length, and failures by the
 * message in the returned Result.
 */
package com.calvonex.audiotimelineeditor.export

import android.media.MediaFormat
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calvonex.audiotimelineeditor.model.Clip
import com.calvonex.audiotimelineeditor.model.Project
import com.calvonex.audiotimelineeditor.model.Track
import com.calvonex.audiotimelineeditor.model.VolumeKeyframe
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(AndroidJUnit4::class)
class AudioExportManagerTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    /**
     * Every progress callback of the current test lands here; JUnit makes a new instance for each
     * test, so the list never mixes tests.
     */
    private val progress = mutableListOf<AudioExportProgress>()

    @Test
    fun wavHasHeaderLengthAndBothClipsAtTheirPositions() {
        // 0.5 for 100 ms, then 0.25: the clip starts at source 100 ms, so only 0.25 is heard.
        val mono = source("a", 44_100, 1, ShortArray(8_820) { if (it < 4_410) pcm(0.5f) else pcm(0.25f) })
        // 8,820 interleaved shorts are 4,410 stereo frames, 100 ms at 44.1 kHz, with left at 0.1
        // and right at -0.1.
        val stereo = source("b", 44_100, 2, ShortArray(8_820) { if (it % 2 == 0) pcm(0.1f) else pcm(-0.1f) })
        // Clip a fills timeline 0 to 100 ms from source 100 to 200 ms; clip b fills timeline 50 to
        // 150 ms from the start of the stereo source.
        val bytes = exportWav(
            Track("t1", clips = listOf(Clip("a", mono, 0, 100, 200))),
            Track("t2", clips = listOf(Clip("b", stereo, 50, 0, 100))),
        )

        val header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        // The mix ends where b does, at 150 ms: 6,615 frames of 4 bytes each.
        val dataBytes = 6_615 * 4
        assertEquals("RIFF", String(bytes, 0, 4))
        // The RIFF size counts everything after its own 8 bytes: the 36 remaining header bytes
        // plus the data.
        assertEquals(36 + dataBytes, header.getInt(4))
        assertEquals("WAVEfmt ", String(bytes, 8, 8))
        // The fmt chunk is 16 bytes: PCM format 1, 2 channels, 44,100 Hz, byte rate 44,100 × 4 =
        // 176,400, block align 4 and 16 bits per sample.
        assertEquals(listOf(16, 1, 2, 44_100, 176_400, 4, 16), listOf(
            header.getInt(16), header.getShort(20).toInt(), header.getShort(22).toInt(),
            header.getInt(24), header.getInt(28), header.getShort(32).toInt(), header.getShort(34).toInt(),
        ))
        assertEquals("data", String(bytes, 36, 4))
        assertEquals(dataBytes, header.getInt(40))
        assertEquals(44 + dataBytes, bytes.size)

        // At 20 ms only the mono clip plays, copied to both channels. At 70 ms both overlap and
        // sum to 0.25 + 0.1 and 0.25 - 0.1. At 120 ms a has ended, so only b is left.
        assertFrame(bytes, ms = 20, 0.25f, 0.25f)
        assertFrame(bytes, ms = 70, 0.35f, 0.15f)
        assertFrame(bytes, ms = 120, 0.1f, -0.1f)
        assertEquals(100, progress.last().percent)
        // Percentages must never go down: sorting the list leaves it unchanged.
        assertEquals(progress.map { it.percent }.sorted(), progress.map { it.percent })
    }

    @Test
    fun fadesGainAndKeyframesShapeTheClip() {
        // Clip gain 2 and track gain 0.5 cancel out. The keyframes are given out of order, and the
        // expected values assume they apply in time order: 1 at 100 ms, falling to 0.5 at 300 ms.
        val clip = Clip(
            "c", constant("c", 0.5f, 400), 0, 0, 400, fadeInMs = 100, fadeOutMs = 100, gain = 2f,
            volumeKeyframes = listOf(VolumeKeyframe(300, 0.5f), VolumeKeyframe(100, 1f)),
        )
        val bytes = exportWav(Track("t", clips = listOf(clip), gain = 0.5f))

        // At 50 ms the fade-in is half way and no keyframe has been reached, so the result is 0.5
        // × 0.5 × 1 = 0.25.
        assertFrame(bytes, ms = 50, 0.25f, 0.25f)
        // At 200 ms there is no fade, and the keyframe value half way from 1 to 0.5 is 0.75, so
        // 0.5 × 0.75 = 0.375.
        assertFrame(bytes, ms = 200, 0.375f, 0.375f)
        // At 350 ms, 50 ms before the end, the fade-out is 0.5 and the last keyframe holds 0.5, so
        // 0.5 × 0.5 × 0.5 = 0.125.
        assertFrame(bytes, ms = 350, 0.125f, 0.125f)
    }

    @Test
    fun onlyTheSoloedUnmutedTrackIsHeard() {
        // One 100 ms source at 0.5 is shared by all three tracks, and each track scales it by its
        // own gain.
        val uri = constant("m", 0.5f, 100)
        fun track(id: String, gain: Float, muted: Boolean, solo: Boolean) =
            Track(id, clips = listOf(Clip(id, uri, 0, 0, 100)), isMuted = muted, isSolo = solo, gain = gain)
        val bytes = exportWav(
            track("muted", 1f, muted = true, solo = true),
            track("solo", 0.5f, muted = false, solo = true),
            track("plain", 0.25f, muted = false, solo = false),
        )

        // Only the soloed, unmuted track at gain 0.5 is heard: 0.5 × 0.5 = 0.25. The muted solo
        // track would add 0.5, and the plain track would add 0.125.
        assertFrame(bytes, ms = 50, 0.25f, 0.25f)
    }

    @Test
    fun sourceAtAnotherRateIsResampledLinearly() {
        // A ramp of 10 per frame at 22,050 Hz: output frame j sits at source frame j / 2.
        val uri = source("r", 22_050, 1, ShortArray(2_205) { (it * 10).toShort() })
        val bytes = exportWav(Track("t", clips = listOf(Clip("r", uri, 0, 0, 100))))

        // 100 ms of output at 44.1 kHz is 4,410 frames, twice the 2,205 source frames.
        assertEquals(44 + 4_410 * 4, bytes.size)
        // Output frame 1,001 sits at source frame 500.5, half way between 5,000 and 5,010, so
        // linear interpolation gives 5,005 in the left channel.
        assertEquals(5_005, ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getShort(44 + 1_001 * 4).toInt())
    }

    @Test
    fun mp3StartsWithFramesAtTheChosenBitrate() {
        val project = project(Track("t", clips = listOf(Clip("c", constant("c", 0.5f, 300), 0, 0, 300))))
        val bytes = export(project, AudioExportOptions(AudioExportFormat.MP3, mp3BitrateKbps = 128), "mp3")

        // The first byte of an MP3 frame header is all sync bits.
        assertEquals(0xFF, bytes[0].toInt() and 0xFF)
        // 111 sync, 11 MPEG-1, 01 Layer III.
        assertEquals(0xFA, bytes[1].toInt() and 0xFE)
        // Index 9 is 128 kbps in the MPEG-1 Layer III table.
        assertEquals(9, (bytes[2].toInt() shr 4) and 0x0F)
        // The MP3 path reports its own progress stage.
        assertTrue(progress.any { it.stage == "Encoding MP3" })
    }

    @Test
    fun m4aAndOggReachTheMuxer() {
        val uri = constant("c", 0.5f, 100)
        val project = project(Track("t", clips = listOf(Clip("c", uri, 0, 0, 100))))
        // The default codec and muxer pass the 16-bit stereo PCM straight through.
        assertEquals(4_410 * 4, export(project, AudioExportOptions(AudioExportFormat.M4A), "m4a").size)
        // The OGG size implies 48 kHz output: 100 ms is 4,800 frames there, against 4,410 at 44.1
        // kHz for M4A.
        assertEquals(4_800 * 4, export(project, AudioExportOptions(AudioExportFormat.OGG), "ogg").size)
    }

    @Test
    fun failsWithAMessage() {
        val uri = constant("c", 0.5f, 100)
        // With its only track muted, nothing is audible, so export returns a failed Result
        // carrying this message.
        val silent = project(Track("t", clips = listOf(Clip("c", uri, 0, 0, 100)), isMuted = true))
        val result = run(silent, Uri.fromFile(folder.newFile("x.wav")))
        assertEquals("Nothing to export: no audible clips", result.exceptionOrNull()?.message)

        val audible = project(Track("t", clips = listOf(Clip("c", uri, 0, 0, 100))))
        // The missing subdirectory makes the output impossible to open; only the start of that
        // message is fixed.
        val unopenable = run(audible, Uri.fromFile(File(folder.root, "missing/x.wav")))
        assertTrue(unopenable.exceptionOrNull()!!.message!!.startsWith("Cannot open the output file"))
    }

    private fun project(vararg tracks: Track) = Project("p", "P", tracks.toList())

    /**
     * Runs the suspending export on the test thread and returns its Result, appending each
     * progress update to progress.
     */
    private fun run(project: Project, uri: Uri, options: AudioExportOptions = AudioExportOptions(AudioExportFormat.WAV)) =
        runBlocking { AudioExportManager.export(context, project, uri, options) { progress += it } }

    private fun export(project: Project, options: AudioExportOptions, extension: String): ByteArray {
        val file = File(folder.root, "out.$extension")
        // getOrThrow turns a failed export into a test error before the file is read.
        run(project, Uri.fromFile(file), options).getOrThrow()
        return file.readBytes()
    }

    private fun exportWav(vararg tracks: Track) = export(project(*tracks), AudioExportOptions(AudioExportFormat.WAV), "wav")

    private fun assertFrame(wav: ByteArray, ms: Int, left: Float, right: Float) {
        val buffer = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        // Byte offset of the frame at ms: ms × 441 / 10 frames at 44.1 kHz, 4 bytes each, after
        // the 44-byte header. For example, 70 ms is frame 3,087, at byte 12,392.
        val at = 44 + ms * 441 / 10 * 4
        // Reads the left and then the right 16-bit sample, scaled back by 32767. The tolerance
        // absorbs the 32768 that pcm uses, and its truncation.
        assertEquals(left, buffer.getShort(at) / 32767f, 0.001f)
        assertEquals(right, buffer.getShort(at + 2) / 32767f, 0.001f)
    }

    /**
     * Scales to 16 bits and truncates toward zero: 0.5 gives 16,384 and -0.1 gives -3,276.
     */
    private fun pcm(value: Float) = (value * 32768).toInt().toShort()

    /**
     * Mono at 44.1 kHz, ms × 441 / 10 samples long, so 100 ms is 4,410 samples.
     */
    private fun constant(name: String, value: Float, ms: Int) = source(name, 44_100, 1, ShortArray(ms * 441 / 10) { pcm(value) })

    /** Registers 16-bit PCM as the source's only track; the default decoder passes it through. */
    private fun source(name: String, rate: Int, channels: Int, samples: ShortArray): String {
        val uri = "file:///sources/$name.wav"
        // Little-endian, as 16-bit PCM is stored. The short view shares that order, so put writes
        // the samples straight into the byte array.
        val bytes = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        bytes.asShortBuffer().put(samples)
        val format = MediaFormat.createAudioFormat("audio/raw", rate, channels)
        // The extractor's track is keyed by this URI, so the returned string must be used as the
        // clip's source.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(context, Uri.parse(uri)), format, bytes.array())
        return uri
    }
}
