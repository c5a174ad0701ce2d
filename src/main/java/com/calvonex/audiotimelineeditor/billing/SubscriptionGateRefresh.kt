/*
 * Wraps a BazaarSubscriptionManager as a zero-argument function whose invoke calls that manager's
 * refresh, with metadata naming the method.
 */
package com.calvonex.audiotimelineeditor.billing

import kotlin.jvm.internal.FunctionReferenceImpl

private class SubscriptionGateRefresh(receiver: BazaarSubscriptionManager) : FunctionReferenceImpl(
    0, receiver, BazaarSubscriptionManager::class.java, "refresh", "refresh()V", 0
), Function0<Any?> {
    override fun invoke() {
        (receiver as BazaarSubscriptionManager).refresh()
    }
}
