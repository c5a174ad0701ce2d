/*
 * Wraps a ServerTrialManager as a zero-argument function whose invoke calls refreshOrStart on it,
 * with metadata naming that method.
 */
package com.calvonex.audiotimelineeditor.billing

import kotlin.jvm.internal.FunctionReferenceImpl

private class SubscriptionGateRefreshOrStart(receiver: ServerTrialManager) : FunctionReferenceImpl(
    0, receiver, ServerTrialManager::class.java, "refreshOrStart", "refreshOrStart()V", 0
), Function0<Any?> {
    override fun invoke() {
        (receiver as ServerTrialManager).refreshOrStart()
    }
}
