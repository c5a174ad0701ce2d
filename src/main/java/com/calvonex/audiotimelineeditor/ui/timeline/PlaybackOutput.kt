/*
 * Bundles a MediaPlayer with a LoudnessEnhancer that may be null when none is attached.
 */
package com.calvonex.audiotimelineeditor.ui.timeline

import android.media.MediaPlayer
import android.media.audiofx.LoudnessEnhancer

internal data class PlaybackOutput(
    val player: MediaPlayer,
    val loudnessEnhancer: LoudnessEnhancer?,
)
