/*
 * Runs an export through TimelineScreen the way a user would. The Export WAV button starts a
 * document-creation request, which the test answers through the shadow activity with a file in the
 * temporary folder. The test then polls the screen until a status text appears. Sources are
 * constant mono PCM, registered with ShadowMediaExtractor before the screen is shown. One test
 * checks the mixed WAV's size and samples; the other checks the failure status for a project with
 * nothing to export.
 */
package com.calvonex.audiotimelineeditor.ui.timeline

import android.app.Activity
import android.content.Intent
import android.media.MediaFormat
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calvonex.audiotimelineeditor.model.Clip
import com.calvonex.audiotimelineeditor.model.Track
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(AndroidJUnit4::class)
class ExportScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val folder = TemporaryFolder()

    /** A constant 16-bit mono source at 44.1 kHz that the default decoder passes through. */
    private fun source(name: String, value: Short, ms: Int): String {
        val uri = "file:///sources/$name.wav"
        // ms × 441 / 10 mono frames of 2 bytes each, so 100 ms is 4,410 frames.
        val bytes = ByteBuffer.allocate(ms * 441 / 10 * 2).order(ByteOrder.LITTLE_ENDIAN)
        while (bytes.hasRemaining()) bytes.putShort(value)
        val format = MediaFormat.createAudioFormat("audio/raw", 44_100, 1)
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(rule.activity, Uri.parse(uri)), format, bytes.array())
        return uri
    }

    /** Clicks Export, answers the CreateDocument request with a file, and waits for the status. */
    private fun exportAndWaitFor(status: String, output: File) {
        rule.onNodeWithText("Export WAV").performScrollTo().performClick()
        // The click leaves the launched intent with the shadow activity instead of opening a
        // picker.
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        // The request suggests timeline-mix.wav as the file name.
        assertEquals("timeline-mix.wav", request.intent.getStringExtra(Intent.EXTRA_TITLE))
        // Answering with RESULT_OK and the file's URI is what starts writing the mix to output.
        shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(output)))
        // The mix is made on IO threads, which the test's idling does not wait for.
        repeat(1_200) {
            // Up to 1,200 rounds of 25 ms, about 30 s in all; once the status shows, the remaining
            // rounds do nothing.
            if (rule.onAllNodesWithText(status, substring = true).fetchSemanticsNodes().isEmpty()) {
                Thread.sleep(25)
                rule.waitForIdle()
            }
        }
        // Fails here if the status never appeared within the wait.
        rule.onNodeWithText(status, substring = true).assertExists()
    }

    @Test
    fun exportWritesTheMixAsWav() {
        // a is 8,000 from 0 to 100 ms and b is 4,000 from 50 to 150 ms, both mono.
        val project = previewProject.copy(
            tracks = listOf(
                Track("t1", clips = listOf(Clip("a", source("a", 8_000, 100), 0L, 0L, 100L))),
                Track("t2", clips = listOf(Clip("b", source("b", 4_000, 100), 50L, 0L, 100L))),
            ),
        )
        rule.setContent { TimelineScreen(mutableStateOf(project)) }
        val output = folder.newFile("mix.wav")
        exportAndWaitFor("Export complete", output)

        val wav = ByteBuffer.wrap(output.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        // The mix runs to b's end at 150 ms: 6,615 stereo frames.
        val frames = 150 * 441 / 10
        assertEquals("RIFF", String(output.readBytes(), 0, 4))
        // capacity is the whole file: 44 header bytes plus 4 bytes per frame.
        assertEquals(44 + frames * 4, wav.capacity())
        assertEquals(frames * 4, wav.getInt(40))
        // Stereo frames: only a at 20 ms, a and b at 70 ms, only b at 120 ms.
        assertEquals(listOf(8_000, 12_000, 4_000), listOf(20, 70, 120).map { wav.getShort(44 + it * 441 / 10 * 4).toInt() })
    }

    @Test
    fun anEmptyProjectFailsWithAMessage() {
        // previewProject yields the Nothing to export failure, which the screen shows as its
        // status.
        rule.setContent { TimelineScreen(mutableStateOf(previewProject)) }
        exportAndWaitFor("Export failed: Nothing to export", folder.newFile("empty.wav"))
    }
}
