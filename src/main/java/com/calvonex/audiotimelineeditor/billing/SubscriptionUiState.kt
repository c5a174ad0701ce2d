/*
 * Holds the subscription gate's state for display. The defaults give the initial state: checking,
 * busy, with a waiting message and no product or token.
 */
package com.calvonex.audiotimelineeditor.billing

data class SubscriptionUiState(
    val status: SubscriptionGateStatus = SubscriptionGateStatus.CHECKING,
    val busy: Boolean = true,
    val message: String? = "در حال بررسی وضعیت اشتراک بازار…",
    val trialDays: Int? = null,
    val activeProductId: String? = null,
    val purchaseToken: String? = null
)
