package com.calvonex.audiotimelineeditor.ui.timeline

/** Shapes for the Prev / Play / Pause / Next / Stop transport controls. */
internal enum class TransportGlyph { Previous, Play, Pause, Next, Stop }
