/*
 * Clears focus and hides the software keyboard when a down event reaches the Final pass without
 * any child consuming it.
 */
package com.calvonex.audiotimelineeditor.ui.timeline

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class TimelineScreenTapDismissHandler(
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
) {
    suspend operator fun AwaitPointerEventScope.invoke() {
        // The Final pass with requireUnconsumed false still sees the down after children have
        // handled it, so the check below can tell whether they did.
        val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Final)
        // Only dismiss focus and keyboard when no child consumed the tap.
        if (!down.isConsumed) {
            focusManager.clearFocus(force = true)
            keyboardController?.hide()
        }
    }
}
