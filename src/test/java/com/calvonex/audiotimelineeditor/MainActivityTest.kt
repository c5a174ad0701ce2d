/*
 * Drives the subscription gate end to end. Each test points the trial and subscription URLs at a
 * GateServerStandIn through system properties, seeds Bazaar purchases through Payment and launches
 * MainActivity. It then checks the screen texts and the private state of the activity's Bazaar and
 * server managers, which it reads by reflection. The server's recorded hits show which requests
 * were made, and Payment.queryCount shows how often Bazaar was asked. The Payment list and the
 * system properties outlive a test, so they are reset around each one.
 */
package com.calvonex.audiotimelineeditor

import android.content.Context
import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calvonex.audiotimelineeditor.billing.BazaarSubscriptionManager
import com.calvonex.audiotimelineeditor.billing.ServerSubscriptionManager
import com.calvonex.audiotimelineeditor.billing.ServerSubscriptionStatus
import com.calvonex.audiotimelineeditor.billing.ServerSubscriptionStatus.ACTIVE
import com.calvonex.audiotimelineeditor.standin.GateServerStandIn
import com.calvonex.audiotimelineeditor.ui.timeline.TimelineTestTags
import ir.cafebazaar.poolakey.Payment
import ir.cafebazaar.poolakey.entity.PurchaseInfo
import ir.cafebazaar.poolakey.entity.PurchaseState
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The subscription gate, through MainActivity, its real managers, the Poolakey and server stand-ins. */
@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * JUnit makes a new instance for each test, so each test gets its own server, which cleanUp
     * stops.
     */
    private val server = GateServerStandIn()

    @Before
    fun pointAtStandIn() {
        System.setProperty(TRIAL_URL, server.url)
        System.setProperty(SUBSCRIPTION_URL, server.url)
        // Sets a non-null ANDROID_ID before each test, because the last case of
        // badTrialReplyOrMissingAndroidIdEndsInErrorCard clears it.
        setAndroidId("robolectric-device-1")
    }

    @After
    fun cleanUp() {
        server.stop()
        // Without this, purchases added by purchase() would still be seen by the next test's
        // Bazaar query.
        Payment.subscribedPurchases.clear()
        System.clearProperty(TRIAL_URL)
        System.clearProperty(SUBSCRIPTION_URL)
    }

    @Test
    fun startAsksBazaarAndTrialServerThenShowsSubscriptionCard() = launch { scenario ->
        scenario.awaitExpiredCard(NO_BAZAAR_SUBSCRIPTION)
        // The path ends in 64 lowercase hex characters, which the id set in pointAtStandIn does
        // not match, so the device id is not sent as is.
        assertTrue(server.hits.any { it.matches(Regex("GET /trial/status/[0-9a-f]{64}")) })
        compose.onNodeWithText(CARD_TITLE).assertIsDisplayed()
        compose.onNodeWithText(TRIAL_ENDED, substring = true).assertIsDisplayed()
        compose.onNodeWithText(NO_BAZAAR_SUBSCRIPTION).assertDoesNotExist() // the card keeps its own text
        // With no Bazaar purchase, the app never asks the subscription server to verify anything.
        assertFalse(server.hits.any { it.startsWith("POST /subscription") })
    }

    @Test
    fun buyIsCanceledAndRecheckAndResumeQueryBazaarAgain() = launch { scenario ->
        scenario.awaitExpiredCard(NO_BAZAAR_SUBSCRIPTION)
        compose.onNodeWithText(BUY).performClick()
        // The buy flow ends canceled here, and the card waits on that message with its buttons
        // enabled again.
        scenario.awaitExpiredCard(CANCELED)
        val queries = Payment.queryCount
        compose.onNodeWithText(RECHECK).performClick()
        scenario.awaitExpiredCard(NO_BAZAAR_SUBSCRIPTION)
        // Recheck asks Bazaar exactly once.
        assertEquals(queries + 1, Payment.queryCount)
        // Going back to STARTED pauses the activity; returning to RESUMED must trigger one more
        // Bazaar query.
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        // Lets the resume work finish before the count is compared.
        compose.waitForIdle()
        assertEquals(queries + 2, Payment.queryCount)
    }

    @Test
    fun subscribedPurchaseIsVerifiedAndRecheckedEvery15Minutes() {
        purchase()
        server.subscriptionReply = ACTIVE_REPLY
        launch { scenario ->
            compose.waitUntil(TIMEOUT) { scenario.serverState().status == ACTIVE }
            // The purchase was sent for verification, and an ACTIVE server reply opens the editor:
            // no gate cards are shown, and the timeline ruler exists.
            assertTrue("POST /subscription/verify" in server.hits)
            compose.onNodeWithText(CARD_TITLE).assertDoesNotExist()
            compose.onNodeWithText(TRIAL_ERROR_TITLE).assertDoesNotExist()
            compose.onNodeWithTag(TimelineTestTags.TIMELINE_RULER).assertExists()

            server.subscriptionReply = null // the server now finds no subscription
            val queries = Payment.queryCount
            // 900_000 ms is 15 minutes on the compose main clock, which is enough to fire the
            // periodic recheck.
            compose.mainClock.advanceTimeBy(900_000)
            await(SERVER_NOT_FOUND)
            assertTrue(server.hits.any { it.startsWith("GET /subscription/status/") })
            // The periodic recheck queried Bazaar again, as well as the server.
            assertTrue(Payment.queryCount > queries)
            compose.onNodeWithText(CARD_TITLE).assertIsDisplayed()
        }
    }

    @Test
    fun unreachableTrialServerShowsErrorCardWithRetryAndBuy() {
        // ServerSocket(0) takes a free port and use closes it at once, so the trial URL points at
        // a local port with nothing listening.
        System.setProperty(TRIAL_URL, "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}")
        launch { scenario ->
            await(TRIAL_UNREACHABLE)
            compose.onNodeWithText(TRIAL_ERROR_TITLE).assertIsDisplayed()
            compose.onNodeWithText(BUY).performClick() // the Bazaar flow: it ends canceled
            // Points the trial URL back at the live server, so the retry that RECHECK triggers
            // succeeds and shows the trial-ended card.
            System.setProperty(TRIAL_URL, server.url)
            compose.onNodeWithText(RECHECK).performClick()
            scenario.awaitExpiredCard(CANCELED) // the retried check reached the stand-in
            assertTrue(server.hits.any { it.startsWith("GET /trial/status/") })
        }
    }

    /**
     * Each of the three purchases misses one condition: refunded state, another package or another
     * product. None of them reaches the server, even though the server would reply active.
     */
    @Test
    fun onlyPurchasedAnnualOfThisAppEntitles() {
        purchase(state = PurchaseState.REFUNDED)
        purchase(packageName = "com.other.app")
        purchase(productId = "mp3_timeline_test")
        server.subscriptionReply = ACTIVE_REPLY
        launch { it.awaitExpiredCard(NO_BAZAAR_SUBSCRIPTION) }
        assertFalse(server.hits.any { it.startsWith("POST /subscription") })
    }

    @Test
    fun subscriptionServerReplyDecidesServerState() {
        purchase()
        // Each reply is paired with the expected status, remainingMs and message. An active reply
        // whose expiry is one second before server time becomes INACTIVE, and one without times
        // stays ACTIVE with no remaining time. An expiry 250.999 ms after server time gives 250,
        // with the fraction dropped. An unknown status such as granted becomes ERROR.
        listOf(
            """{"status":"active","expires_at":"2025-01-01T00:00:00Z","server_time":"2025-01-01T00:00:01Z"}""" to
                Triple(ServerSubscriptionStatus.INACTIVE, null, "اشتراک به پایان رسیده است."),
            """{"status":"active"}""" to Triple(ACTIVE, null, null),
            """{"status":"active","expires_at":"2030-01-01T00:00:00.250999Z","server_time":"2030-01-01T00:00:00Z"}""" to
                Triple(ACTIVE, 250L, null),
            """{"status":"not_configured"}""" to Triple(ServerSubscriptionStatus.NOT_CONFIGURED, null, null),
            """{"status":"granted"}""" to Triple(ServerSubscriptionStatus.ERROR, null, "پاسخ وضعیت اشتراک از سرور معتبر نبود."),
        ).forEach { (reply, expected) ->
            server.subscriptionReply = reply
            // Launches a fresh activity for each reply, so each case starts clean.
            launch { scenario ->
                compose.waitUntil(TIMEOUT) { scenario.serverState().let { !it.busy && it.status != ServerSubscriptionStatus.IDLE } }
                val state = scenario.serverState()
                assertEquals(reply, expected.first, state.status)
                assertEquals(reply, expected.second, state.remainingMs)
                expected.third?.let { assertEquals(reply, it, state.message) }
            }
        }
    }

    @Test
    fun badTrialReplyOrMissingAndroidIdEndsInErrorCard() {
        // The setups build on each other, so each one first undoes the previous fault: the second
        // resets the non-JSON flag and the third resets the HTTP code, leaving one fault per
        // launch.
        listOf(
            { server.trialReplyNotJson = true },
            { server.trialReplyNotJson = false; server.trialHttpCode = 500 },
            { server.trialHttpCode = 200; setAndroidId(null) },
        ).forEach { setUp ->
            setUp()
            launch { await(TRIAL_UNREACHABLE) }
        }
    }

    /**
     * use closes the scenario once check returns or throws, so the next launch starts with no
     * activity left over.
     */
    private fun launch(check: (ActivityScenario<MainActivity>) -> Unit) =
        ActivityScenario.launch(MainActivity::class.java).use(check)

    private fun await(text: String) =
        compose.waitUntil(TIMEOUT) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Waits for the trial-ended card with Bazaar done (its buttons enabled) and ended on [bazaarMessage]. */
    private fun ActivityScenario<MainActivity>.awaitExpiredCard(bazaarMessage: String) {
        // Waits for the card text and for an idle Bazaar manager ending on the given message, so
        // the button checks below don't race a running query.
        compose.waitUntil(TIMEOUT) {
            compose.onAllNodesWithText(TRIAL_ENDED, substring = true).fetchSemanticsNodes().isNotEmpty() &&
                bazaarState().let { !it.busy && it.message == bazaarMessage }
        }
        compose.onNodeWithText(BUY).assertIsEnabled()
        compose.onNodeWithText(RECHECK).assertIsEnabled()
    }

    /**
     * Passing null gives a device with no ANDROID_ID.
     */
    private fun setAndroidId(id: String?) = Settings.Secure.putString(
        ApplicationProvider.getApplicationContext<Context>().contentResolver, Settings.Secure.ANDROID_ID, id,
    )

    /**
     * The defaults make the one entitling purchase. The token joins all three values and the
     * state, so each seeded purchase differs.
     */
    private fun purchase(
        productId: String = "mp3_timeline_annual",
        packageName: String = "com.calvonex.audiotimelineeditor",
        state: PurchaseState = PurchaseState.PURCHASED,
    ) = Payment.subscribedPurchases.add(PurchaseInfo("token-$productId-$packageName-$state", productId, packageName, state))

    private fun ActivityScenario<MainActivity>.serverState() = manager<ServerSubscriptionManager>("subscriptionServerManager").state

    private fun ActivityScenario<MainActivity>.bazaarState() = manager<BazaarSubscriptionManager>("billingManager").state

    /**
     * Reads a private MainActivity field by name on the activity's thread. The cast to T is
     * unchecked, so a wrong type fails only where the result is used.
     */
    private fun <T> ActivityScenario<MainActivity>.manager(field: String): T {
        var manager: Any? = null
        onActivity { manager = MainActivity::class.java.getDeclaredField(field).apply { isAccessible = true }.get(it) }
        @Suppress("UNCHECKED_CAST")
        return manager as T
    }

    private companion object {
        const val TIMEOUT = 30_000L
        const val TRIAL_URL = "trial.server.url"
        const val SUBSCRIPTION_URL = "subscription.server.url"
        /**
         * An active reply for the annual product, whose expiry lies well after its server time.
         */
        const val ACTIVE_REPLY = """{"status":"active","product_id":"mp3_timeline_annual",""" +
            """"expires_at":"2099-01-01T00:00:00Z","server_time":"2026-01-01T00:00:00Z"}"""
        /**
         * These UI texts are matched literally, so they must appear exactly as the app renders
         * them.
         */
        const val CARD_TITLE = "اشتراک سالانه MP3 Timeline"
        const val BUY = "خرید اشتراک سالانه"
        const val RECHECK = "بررسی مجدد"
        const val NO_BAZAAR_SUBSCRIPTION = "اشتراک فعالی در بازار یافت نشد."
        const val CANCELED = "فرآیند اشتراک لغو شد."
        const val SERVER_NOT_FOUND = "اشتراک معتبر فعالی روی سرور ثبت نشده است."
        const val TRIAL_ENDED = "دوره آزمایشی به پایان رسیده است."
        const val TRIAL_ERROR_TITLE = "بررسی دوره آزمایشی ممکن نیست"
        const val TRIAL_UNREACHABLE = "ارتباط با سرور دوره آزمایشی برقرار نشد. اینترنت را بررسی کنید."
    }
}
