/*
 * Orders volume keyframes by ascending positionMs; equal positions compare as equal.
 */
package com.calvonex.audiotimelineeditor.ui.timeline

import com.calvonex.audiotimelineeditor.model.VolumeKeyframe

class VolumeKeyframePositionComparator : Comparator<VolumeKeyframe> {
    override fun compare(a: VolumeKeyframe, b: VolumeKeyframe): Int = compareValues(a.positionMs, b.positionMs)
}
