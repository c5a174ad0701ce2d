/*
 * Gives the timeline a fixed 90dp-tall, full-width frame and draws the caller's content inside it.
 */
package com.calvonex.audiotimelineeditor.ui.timeline

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.unit.dp

@Composable
fun TimelineViewport(
    zoom: Float,
    horizontalScrollMs: Long,
    onHorizontalPanMs: (Long) -> Unit,
    content: @Composable () -> Unit
) {
    // clipToBounds keeps any content that extends past this frame from drawing over the
    // surrounding layout.
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(90.dp)
                .clipToBounds()
    ) {
        content()
    }
}
