/*
 * Lists the states of a server subscription check; ServerSubscriptionUiState defaults to IDLE.
 */
package com.calvonex.audiotimelineeditor.billing

enum class ServerSubscriptionStatus {
    IDLE,
    CHECKING,
    ACTIVE,
    INACTIVE,
    NOT_CONFIGURED,
    ERROR,
}
