/*
 * Pairs a Track with a Clip so both are passed around as one value.
 */
package com.calvonex.audiotimelineeditor.ui.timeline

import com.calvonex.audiotimelineeditor.model.Clip
import com.calvonex.audiotimelineeditor.model.Track

internal data class PlaybackClipRef(
    val track: Track,
    val clip: Clip,
)
