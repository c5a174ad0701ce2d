/*
 * Orders clips by timeline start time in milliseconds, so sorting puts earliest first.
 */
package com.calvonex.audiotimelineeditor.ui.timeline

import com.calvonex.audiotimelineeditor.model.Clip

internal class TimelineScreenClipStartComparator : Comparator<Clip> {
    override fun compare(left: Clip, right: Clip): Int = compareValues(left.timelineStartMs, right.timelineStartMs)
}
