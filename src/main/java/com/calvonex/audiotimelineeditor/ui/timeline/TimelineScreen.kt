package com.calvonex.audiotimelineeditor.ui.timeline

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun TimelineScreen() {
    Text("TODO")
}
