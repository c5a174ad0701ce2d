package com.calvonex.audiotimelineeditor.ui.timeline

/** Shapes for the Prev / Play / Pause / Next / Stop transport controls. */
private enum class TransportGlyph { Previous, Play, Pause, Next, Stop }
