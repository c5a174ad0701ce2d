/*
 * Effect cleanup that does nothing, for effects with nothing to release.
 */
package com.calvonex.audiotimelineeditor.ui.timeline

import androidx.compose.runtime.DisposableEffectResult

internal class TimelineScreenNoOpDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
