/*
 * Runs MainActivity once against a GateServerStandIn, with a fixed device id and no purchase, and
 * waits until the gate's checks settle. It then prints the server's hits and every text on screen
 * and saves a PNG screenshot of the window. The server and the URL properties are reset in
 * finally, even when a step throws.
 */
package com.calvonex.audiotimelineeditor

import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calvonex.audiotimelineeditor.standin.GateServerStandIn
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (`mvn -B test -Dtest=StartApp`; surefire's default includes leave it out of
 * the normal run): MainActivity under Robolectric against the server stand-in, unpaid. Prints the
 * texts on screen once the gate settles and writes a screenshot to target/start-app.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val server = GateServerStandIn()
        try {
            System.setProperty("trial.server.url", server.url)
            System.setProperty("subscription.server.url", server.url)
            val context = ApplicationProvider.getApplicationContext<android.content.Context>()
            // Sets an ANDROID_ID, because without one the trial check ends in the error card.
            Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "start-app-device")
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                // Settled: something on screen and no progress indicator (the gate's checks are done).
                val busy = SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)
                val text = SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)
                compose.waitUntil(30_000) {
                    compose.onAllNodes(busy).fetchSemanticsNodes().isEmpty() &&
                        compose.onAllNodes(text).fetchSemanticsNodes().isNotEmpty()
                }
                println("Server stand-in at ${server.url} saw: ${server.hits}")
                println("Texts on screen:")
                // The unmerged tree lists each text node on its own, and Text holds a list of
                // strings per node, hence flatMap.
                compose.onAllNodes(text, useUnmergedTree = true).fetchSemanticsNodes()
                    .flatMap { it.config[SemanticsProperties.Text] }
                    .forEach { println("  ${it.text}") }
                // The path is relative to the working directory and made absolute so the printed
                // path is unambiguous.
                val png = File("target/start-app.png").absoluteFile
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    // The bitmap is sized to the decor view after layout. Drawing real pixels
                    // relies on the class's NATIVE graphics mode.
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    // PNG is lossless, so the quality of 100 has no effect.
                    png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
                println("Screenshot: $png")
            }
        } finally {
            // Runs even when the launch or a wait fails, so the server and the properties don't
            // leak into later runs.
            server.stop()
            System.clearProperty("trial.server.url")
            System.clearProperty("subscription.server.url")
        }
    }
}
