/*
 * Runs the app's single Compose screen behind a subscription check. onCreate builds the Bazaar
 * billing, trial and server subscription managers, starts the Bazaar connection, and wraps
 * AudioTimelineEditorApp in SubscriptionGate with all three managers. onResume asks Bazaar for the
 * subscription status again, and onDestroy closes the connection. Both check the lateinit billing
 * field before using it.
 */
package com.calvonex.audiotimelineeditor

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.calvonex.audiotimelineeditor.billing.BazaarSubscriptionManager
import com.calvonex.audiotimelineeditor.billing.ServerSubscriptionManager
import com.calvonex.audiotimelineeditor.billing.ServerTrialManager
import com.calvonex.audiotimelineeditor.billing.SubscriptionGate
import com.calvonex.audiotimelineeditor.ui.theme.AudioTimelineEditorTheme

class MainActivity : ComponentActivity() {
    private lateinit var billingManager: BazaarSubscriptionManager
    private lateinit var trialManager: ServerTrialManager
    private lateinit var subscriptionServerManager: ServerSubscriptionManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        billingManager = BazaarSubscriptionManager(this)
        trialManager = ServerTrialManager(this)
        subscriptionServerManager = ServerSubscriptionManager(this)
        // connect() runs before setContent, so the gate's first composition already sees the
        // connecting state that connect() sets.
        billingManager.connect()
        setContent {
            AudioTimelineEditorTheme {
                SubscriptionGate(
                    manager = billingManager,
                    trialManager = trialManager,
                    subscriptionServerManager = subscriptionServerManager,
                ) {
                    AudioTimelineEditorApp()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (::billingManager.isInitialized) {
            // refresh() reconnects only when the last status is ERROR, so coming back to the app
            // retries a failed connection.
            billingManager.refresh()
        }
    }

    override fun onDestroy() {
        if (::billingManager.isInitialized) {
            billingManager.disconnect()
        }
        super.onDestroy()
    }
}
