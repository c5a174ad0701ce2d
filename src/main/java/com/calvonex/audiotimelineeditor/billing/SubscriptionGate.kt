/*
 * Decides whether the app's content is shown, using three managers: a store subscription, a server
 * check of that subscription, and a server trial. When the store reports an active subscription,
 * the server verifies the purchase token and both are polled on a timer; the content is held back
 * only when the server reports the subscription inactive. Otherwise the trial is started or
 * refreshed, and an active trial shows the content under a countdown banner. Checking, error and
 * expired states get full-screen right-to-left cards. The status and callbacks from these managers
 * drive every choice made here.
 */
package com.calvonex.audiotimelineeditor.billing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

@Composable
fun SubscriptionGate(
    manager: BazaarSubscriptionManager,
    trialManager: ServerTrialManager,
    subscriptionServerManager: ServerSubscriptionManager,
    content: @Composable () -> Unit,
) {
    // These three snapshots are read once per composition and drive every branch below.
    val state = manager.state
    val trialState = trialManager.state
    val serverSubscriptionState = subscriptionServerManager.state

    // Store status alone picks the top branch; the trial manager is not consulted while the store
    // reports ACTIVE.
    if (state.status == SubscriptionGateStatus.ACTIVE) {
        val productId = state.activeProductId.orEmpty()
        val purchaseToken = state.purchaseToken.orEmpty()
        // Keyed on both values, so a new product or token starts a fresh server verification.
        // Blank values skip the call.
        LaunchedEffect(productId, purchaseToken) {
            if (productId.isNotBlank() && purchaseToken.isNotBlank()) {
                subscriptionServerManager.verify(productId, purchaseToken)
            }
        }
        // Re-checks the store and the server subscription every 15 minutes.
        LaunchedEffect(Unit) {
            while (true) {
                // 900_000 ms is 15 minutes. The loop lives only while this branch is in
                // composition; leaving the branch cancels it.
                delay(900_000L)
                manager.refresh()
                // Reads the manager's state again rather than the captured snapshot, since the
                // loop outlives the composition that started it. The server refresh is skipped
                // unless the server last reported ACTIVE.
                if (subscriptionServerManager.state.status == ServerSubscriptionStatus.ACTIVE) {
                    subscriptionServerManager.refreshStatus()
                }
            }
        }

        // Only INACTIVE replaces the content. Checking, idle, not-configured and error states all
        // let the store's ACTIVE status stand.
        when (serverSubscriptionState.status) {
            ServerSubscriptionStatus.ACTIVE -> content()
            ServerSubscriptionStatus.CHECKING -> content()
            ServerSubscriptionStatus.IDLE,
            ServerSubscriptionStatus.NOT_CONFIGURED,
            ServerSubscriptionStatus.ERROR -> content()
            // Drawn without the right-to-left provider and surface wrapper used for the other
            // cards, and never shown as busy.
            ServerSubscriptionStatus.INACTIVE -> SubscriptionCard(
                state = SubscriptionUiState(
                    status = SubscriptionGateStatus.SUBSCRIPTION_REQUIRED,
                    busy = false,
                    message = serverSubscriptionState.message,
                ),
                onPrimary = manager::startTrialOrAnnualSubscription,
                onRefresh = manager::refresh,
            )
        }
    } else {
        // Keyed on Unit, so it runs once each time the non-subscribed branch enters composition.
        LaunchedEffect(Unit) { trialManager.refreshOrStart() }
        if (trialState.status == ServerTrialStatus.ACTIVE) {
            val trialRemainingMs = trialState.remainingMs
            // Keyed on the remaining time, so each new value from the server restarts the wait.
            LaunchedEffect(trialRemainingMs) {
                val remaining = trialState.remainingMs ?: return@LaunchedEffect
                // Waits 250 ms past the reported end before asking the server again. For example,
                // 60_000 ms remaining gives a refresh after 60_250 ms.
                delay(remaining + 250)
                trialManager.refreshStatus()
            }
            val remaining = trialState.remainingMs
            // The countdown shown here is local only; the refresh above is what actually moves the
            // trial out of ACTIVE.
            TrialAccessContent(
                initialRemainingMs = remaining,
                onSubscribe = manager::startTrialOrAnnualSubscription,
                content = content,
            )
            // Drawn on top of the trial content, not in place of it.
            if (trialState.activationNoticePending) {
                TrialActivationDialog(
                    onConfirm = trialManager::acknowledgeActivationNotice,
                )
            }
        } else {
            // Forces right-to-left layout for the checking, error and expired screens, whatever
            // the device direction.
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background,
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = 24.dp, vertical = 20.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        when (trialState.status) {
                            // Falls back to a built-in checking text when the manager gives no
                            // message.
                            ServerTrialStatus.CHECKING -> CheckingMessage(
                                message = trialState.message ?: "در حال بررسی دوره آزمایشی…",
                            )

                            // Offers both a trial retry and a purchase, so an unreachable trial
                            // server does not block buying.
                            ServerTrialStatus.ERROR -> TrialServerErrorCard(
                                message = trialState.message.orEmpty(),
                                isBusy = trialState.busy,
                                onRetry = trialManager::refreshOrStart,
                                onSubscribe = manager::startTrialOrAnnualSubscription,
                            )

                            // Busy comes from the store state, so the buttons lock while a
                            // purchase or refresh is running. A null message makes the card use
                            // its default expired text.
                            ServerTrialStatus.EXPIRED -> SubscriptionCard(
                                state = SubscriptionUiState(
                                    status = SubscriptionGateStatus.SUBSCRIPTION_REQUIRED,
                                    busy = state.busy,
                                    message = null,
                                ),
                                onPrimary = manager::startTrialOrAnnualSubscription,
                                onRefresh = manager::refresh,
                            )

                            // Already handled by the trial branch above; kept so the when covers
                            // every status.
                            ServerTrialStatus.ACTIVE -> Unit
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun TrialAccessContent(
    initialRemainingMs: Long?,
    onSubscribe: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Remembered per initial value, so a new value from the server resets the counter.
    val remainingMs = remember(initialRemainingMs) { mutableLongStateOf(initialRemainingMs ?: 0L) }
    LaunchedEffect(initialRemainingMs) {
        remainingMs.longValue = initialRemainingMs ?: 0L
        // Ticks once per second until zero. For example, 2_500 ms goes to 1_500, then 500, then 0
        // after three ticks. A null input starts at 0 and the loop never runs.
        while (remainingMs.longValue > 0L) {
            delay(1_000)
            remainingMs.longValue = (remainingMs.longValue - 1_000L).coerceAtLeast(0L)
        }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            tonalElevation = 2.dp,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 10.dp, vertical = 2.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Recomposes on each tick because the counter is a Compose state value.
                Text(
                    text = formatRemaining(remainingMs.longValue),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.primary,
                )
                TextButton(
                    onClick = onSubscribe,
                ) {
                    ComposableSingletonsSubscriptionGate.goAnnualLabel(this)
                }
            }
        }
        // Weight 1 gives the wrapped content all the height left below the banner.
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.TopStart,
        ) {
            content()
        }
    }
}

@Composable
private fun TrialActivationDialog(
    onConfirm: () -> Unit,
) {
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        // The empty dismiss handler ignores back presses and outside taps, so only the confirm
        // button calls back.
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                TextButton(onClick = onConfirm) {
                    ComposableSingletonsSubscriptionGate.confirmLabel(this)
                }
            },
            text = {
                ComposableSingletonsSubscriptionGate.activeMessage()
            },
        )
    }
}

/**
 * Formats as days:hours:minutes and drops seconds. For example, 90_061_000 ms is 1501 minutes,
 * which is 1 day, 1 hour and 1 minute, shown as "1:01:01". A negative input shows as "0:00:00".
 */
private fun formatRemaining(remainingMs: Long): String {
    val totalMinutes = (remainingMs / 60_000L).coerceAtLeast(0L)
    val days = totalMinutes / (24L * 60L)
    val hours = (totalMinutes % (24L * 60L)) / 60L
    val minutes = totalMinutes % 60L
    return String.format("%d:%02d:%02d", days, hours, minutes)
}

@Composable
private fun CheckingMessage(message: String) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        CircularProgressIndicator()
        Text(
            text = message,
            fontSize = 15.sp,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Both buttons are disabled while busy, and a spinner shows in their place.
 */
@Composable
private fun TrialServerErrorCard(
    message: String,
    isBusy: Boolean,
    onRetry: () -> Unit,
    onSubscribe: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface,
        ),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(22.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = "بررسی دوره آزمایشی ممکن نیست",
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Text(
                text = message,
                fontSize = 14.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
            if (isBusy) {
                CircularProgressIndicator()
            }
            OutlinedButton(
                onClick = onRetry,
                enabled = !isBusy,
                modifier = Modifier.fillMaxWidth(),
            ) {
                ComposableSingletonsSubscriptionGate.trialErrorRecheckLabel(this)
            }
            Button(
                onClick = onSubscribe,
                enabled = !isBusy,
                modifier = Modifier.fillMaxWidth(),
            ) {
                ComposableSingletonsSubscriptionGate.trialErrorBuyLabel(this)
            }
        }
    }
}

/**
 * The title and the default body text depend on the status; only SUBSCRIPTION_REQUIRED supplies a
 * fallback body.
 */
@Composable
private fun SubscriptionCard(
    state: SubscriptionUiState,
    onPrimary: () -> Unit,
    onRefresh: () -> Unit,
) {
    val title = when (state.status) {
        SubscriptionGateStatus.SUBSCRIPTION_REQUIRED -> "اشتراک سالانه MP3 Timeline"
        SubscriptionGateStatus.ERROR -> "اتصال به بازار لازم است"
        else -> "MP3 Timeline"
    }
    val message = when (state.status) {
        SubscriptionGateStatus.SUBSCRIPTION_REQUIRED ->
            state.message ?: "دوره آزمایشی به پایان رسیده است. برای ادامه استفاده، اشتراک سالانه را از کافه‌بازار تهیه کنید. قیمت نهایی در صفحه پرداخت بازار نمایش داده می‌شود."

        else -> state.message.orEmpty()
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface,
        ),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(22.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = title,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Text(
                text = message,
                fontSize = 14.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
            if (state.busy) {
                Spacer(modifier = Modifier.height(2.dp))
                CircularProgressIndicator()
            }
            // The purchase button appears only when a subscription is required; the re-check
            // button is always shown.
            if (state.status == SubscriptionGateStatus.SUBSCRIPTION_REQUIRED) {
                Button(
                    onClick = onPrimary,
                    enabled = !state.busy,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    ComposableSingletonsSubscriptionGate.subscriptionBuyLabel(this)
                }
            }
            OutlinedButton(
                onClick = onRefresh,
                enabled = !state.busy,
                modifier = Modifier.fillMaxWidth(),
            ) {
                ComposableSingletonsSubscriptionGate.subscriptionRecheckLabel(this)
            }
            // Repeats a non-null message in small primary text under the buttons, except in the
            // ERROR state. For SUBSCRIPTION_REQUIRED with a message, the same text then appears
            // both as the body and here.
            if (state.message != null && state.status != SubscriptionGateStatus.ERROR) {
                Text(
                    text = state.message.orEmpty(),
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.primary,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}
