/*
 * Binds a BazaarSubscriptionManager into a zero-argument function that starts its trial or annual
 * subscription flow when invoked.
 */
package com.calvonex.audiotimelineeditor.billing

import kotlin.jvm.internal.FunctionReferenceImpl

private class SubscriptionGateStartTrialFirst(
    receiver: BazaarSubscriptionManager
) : FunctionReferenceImpl(
    0, receiver, BazaarSubscriptionManager::class.java, "startTrialOrAnnualSubscription",
    "startTrialOrAnnualSubscription()V", 0
), Function0<Any?> {
    /**
     * The receiver is held untyped by the base class, so it is cast back first.
     */
    override fun invoke() {
        (receiver as BazaarSubscriptionManager).startTrialOrAnnualSubscription()
    }
}
