package com.calvonex.audiotimelineeditor.billing

/** UI state of the server-checked subscription. */
data class ServerSubscriptionUiState(
    val status: ServerSubscriptionStatus = ServerSubscriptionStatus.IDLE,
    val busy: Boolean = false,
    val message: String? = null,
    val productId: String? = null,
    val remainingMs: Long? = null,
)
