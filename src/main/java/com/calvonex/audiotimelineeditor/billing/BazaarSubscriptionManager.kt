/*
 * Tracks whether the user holds an entitling Bazaar subscription and exposes it as Compose state,
 * so readers recompose whenever it changes. connect() opens one Poolakey connection whose success
 * callback calls refresh(). refresh() queries the subscribed products and settles on ACTIVE,
 * SUBSCRIPTION_REQUIRED or ERROR. startTrialOrAnnualSubscription() opens the purchase flow and,
 * after a successful purchase, calls refresh() again to confirm it. Every result arrives in a
 * callback that overwrites state, and the single connection field decides whether a call goes
 * ahead, reconnects or returns early.
 */
package com.calvonex.audiotimelineeditor.billing

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ir.cafebazaar.poolakey.Connection
import ir.cafebazaar.poolakey.ConnectionState
import ir.cafebazaar.poolakey.Payment
import ir.cafebazaar.poolakey.config.PaymentConfiguration
import ir.cafebazaar.poolakey.config.SecurityCheck
import ir.cafebazaar.poolakey.entity.PurchaseInfo
import ir.cafebazaar.poolakey.entity.PurchaseState
import ir.cafebazaar.poolakey.request.PurchaseRequest

/**
 * Android-only Poolakey layer that tracks the Bazaar subscription state.
 */
class BazaarSubscriptionManager(private val activity: ComponentActivity) {
    /**
     * Every callback replaces this value, either whole or through copy(). The private setter keeps
     * all writes inside this class while Compose readers observe each assignment.
     */
    var state by mutableStateOf(SubscriptionUiState())
        private set

    /**
     * The local security check verifies purchase data against the embedded RSA public key, and
     * logging is switched on unconditionally.
     */
    private val payment = Payment(
        context = activity,
        config = PaymentConfiguration(
            localSecurityCheck = SecurityCheck.Enable(rsaPublicKey = RSA_PUBLIC_KEY),
            showLogs = true,
        ),
    )
    /**
     * A non-null value means a connection is open or still pending. connect() uses it as a guard
     * and disconnect() clears it, so a reconnect always starts from null.
     */
    private var connection: Connection? = null

    fun connect() {
        // A second connect() while a connection exists does nothing, so a caller that needs a
        // fresh attempt must go through reconnect().
        if (connection != null) return
        state = SubscriptionUiState(SubscriptionGateStatus.CHECKING, true, "در حال اتصال به بازار…")
        connection = payment.connect {
            connectionSucceed { refresh() }
            connectionFailed {
                state = SubscriptionUiState(
                    SubscriptionGateStatus.ERROR,
                    false,
                    "اتصال به بازار برقرار نشد. برای بررسی اشتراک، بازار باید روی گوشی نصب و وارد حساب کاربری شده باشد.",
                )
            }
            disconnected {
                // A status already confirmed as ACTIVE survives a dropped connection, so losing
                // the link after verification does not lock the user out.
                if (state.status != SubscriptionGateStatus.ACTIVE) {
                    state = state.copy(
                        status = SubscriptionGateStatus.ERROR,
                        busy = false,
                        message = "ارتباط با بازار قطع شد. پس از برقراری اتصال دوباره بررسی کنید.",
                    )
                }
            }
        }
    }

    fun refresh() {
        val currentConnection = connection
        // A null connection also fails this check. Only an ERROR status triggers reconnect(); any
        // other status just returns, for example while connect() is still pending.
        if (currentConnection?.state != ConnectionState.Connected) {
            if (state.status == SubscriptionGateStatus.ERROR) reconnect()
            return
        }
        // When the status is ACTIVE the query runs in the background and only busy flips, so the
        // gate stays open during the query and a failed query keeps the user entitled.
        val preserveActiveState = state.status == SubscriptionGateStatus.ACTIVE
        state = if (preserveActiveState) {
            state.copy(busy = true)
        } else {
            SubscriptionUiState(SubscriptionGateStatus.CHECKING, true, "در حال بررسی اشتراک فعال…")
        }
        payment.getSubscribedProducts {
            querySucceed { purchases ->
                val active = findEntitlingSubscription(purchases)
                // Only the first entitling purchase's token and product id are kept; any later
                // matching purchases are ignored.
                if (active != null) {
                    state = SubscriptionUiState(
                        status = SubscriptionGateStatus.ACTIVE,
                        busy = false,
                        message = null,
                        purchaseToken = active.purchaseToken,
                        activeProductId = active.productId,
                    )
                } else {
                    state = SubscriptionUiState(
                        SubscriptionGateStatus.SUBSCRIPTION_REQUIRED,
                        false,
                        "اشتراک فعالی در بازار یافت نشد.",
                    )
                }
            }
            queryFailed {
                if (preserveActiveState) {
                    state = state.copy(busy = false)
                } else {
                state = SubscriptionUiState(
                    SubscriptionGateStatus.ERROR,
                    false,
                    "وضعیت اشتراک از بازار دریافت نشد. اتصال اینترنت و ورود به حساب بازار را بررسی کنید.",
                )
                }
            }
        }
    }

    /** Opens the Bazaar purchase flow for the annual subscription. */
    fun startTrialOrAnnualSubscription() {
        // Taps are ignored while any operation is marked busy, which keeps two purchase flows from
        // being launched at once.
        if (state.busy) return
        val currentConnection = connection
        // Without a live connection, the tap only starts a reconnect, and the user must tap again
        // once the connection is back.
        if (currentConnection?.state != ConnectionState.Connected) {
            reconnect()
            return
        }
        state = state.copy(busy = true, message = "در حال باز کردن خرید اشتراک سالانه در بازار…")
        // The activity result registry delivers the purchase outcome to the callbacks below. The
        // product id and payload are fixed.
        payment.subscribeProduct(
            observer = activity.activityResultRegistry,
            purchaseRequest = PurchaseRequest(
                productId = "mp3_timeline_annual",
                payload = SUBSCRIPTION_PAYLOAD,
            ),
        ) {
            purchaseFlowBegan {
                state = state.copy(
                    busy = true,
                    message = "فرآیند خرید اشتراک سالانه در بازار باز شد.",
                )
            }
            failedToBeginFlow {
                state = state.copy(
                    busy = false,
                    message = "بازار نتوانست فرآیند اشتراک را شروع کند. دوباره تلاش کنید.",
                )
            }
            purchaseSucceed {
                // Keep the gate closed until the refresh confirms an entitling subscription.
                state = SubscriptionUiState(
                    SubscriptionGateStatus.CHECKING,
                    true,
                    "در حال تأیید اشتراک از بازار…",
                )
                // The state is now CHECKING, so preserveActiveState is false. If the query fails,
                // refresh() ends in ERROR rather than keeping an old status.
                refresh()
            }
            // A cancel or a failure keeps the previous status and only clears busy, so the gate's
            // decision does not change.
            purchaseCanceled {
                state = state.copy(busy = false, message = "فرآیند اشتراک لغو شد.")
            }
            purchaseFailed {
                state = state.copy(
                    busy = false,
                    message = "عملیات اشتراک در بازار ناموفق بود. دوباره تلاش کنید.",
                )
            }
        }
    }

    /**
     * disconnect() has to clear the field first; otherwise the null guard in connect() would
     * return without reconnecting.
     */
    fun reconnect() {
        disconnect()
        connect()
    }

    fun disconnect() {
        connection?.disconnect()
        connection = null
    }

    /**
     * A purchase counts only if it is in the PURCHASED state, belongs to this app's package and
     * has a product id that SubscriptionPolicy accepts. A purchase in any other state, or one from
     * another package, is skipped.
     */
    private fun findEntitlingSubscription(purchases: List<PurchaseInfo>): PurchaseInfo? =
        purchases.firstOrNull { purchase ->
            purchase.purchaseState == PurchaseState.PURCHASED &&
                purchase.packageName == activity.packageName &&
                SubscriptionPolicy.isEntitlingProduct(purchase.productId)
        }

    /**
     * Both constants are used only inside this class: the key by the payment configuration, the
     * payload by each purchase request.
     */
    private companion object {
        const val RSA_PUBLIC_KEY = "MIHNMA0GCSqGSIb3DQEBAQUAA4G7ADCBtwKBrwCxG4Zkvh9O3J8ET60egyHLy98VzpHvogKy6G0B0BCOLk7pTNRbsJIa/+FoKUi9EggT6NlaIQjX4Z8xccV4IwfU2AVc8xBHggq6Bsl60cRFv9IeUb6h1fejuf2RBV88lY/ctYLRXUlNseHFSAjOtQkxKugbHPq+5Zra7f+s58OVcjBS9jq8UIlR+F+qg5iwA+g+EHVksPlZAuW50nCRNdb3iM+lp44DlzT6A+nZ7uECAwEAAQ=="
        const val SUBSCRIPTION_PAYLOAD = "mp3-timeline-annual-subscription-v1"
    }
}
