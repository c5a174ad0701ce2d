/*
 * Effect cleanup for the preview player. On disposal it first detaches the lifecycle observer from
 * the activity. It then hands the player, its loaded song URI and its playing flag to
 * releasePreviewPlayer, so all three shared states are reset together.
 */
package com.calvonex.audiotimelineeditor.ui.timeline

import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver

internal class TimelineScreenPreviewDisposable(
    private val activity: ComponentActivity,
    private val observer: LifecycleEventObserver,
    private val previewPlayer: MutableState<*>,
    private val previewLoadedSongUri: MutableState<*>,
    private val isPreviewPlaying: MutableState<*>,
) : DisposableEffectResult {
    override fun dispose() {
        activity.lifecycle.removeObserver(observer)
        releasePreviewPlayer(previewPlayer, previewLoadedSongUri, isPreviewPlaying)
    }
}
