/*
 * Holds the trial UI state. By default it describes a check already in progress, with its
 * in-progress message preset.
 */
package com.calvonex.audiotimelineeditor.billing

data class ServerTrialUiState(
    val status: ServerTrialStatus = ServerTrialStatus.CHECKING,
    val busy: Boolean = false,
    val message: String? = "در حال بررسی دوره آزمایشی…",
    val remainingMs: Long? = null,
    val activationNoticePending: Boolean = false,
)
