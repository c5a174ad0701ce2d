/*
 * Lists the trial check states; it has no idle state, so CHECKING is the default.
 */
package com.calvonex.audiotimelineeditor.billing

enum class ServerTrialStatus {
    CHECKING,
    ACTIVE,
    EXPIRED,
    ERROR,
}
