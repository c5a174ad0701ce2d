/*
 * Moves the playhead by a signed offset, never below zero: 500 ms with -800 gives 0.
 */
package com.calvonex.audiotimelineeditor.editing

fun nudgePlayhead(currentMs: Long, deltaMs: Long): Long = (currentMs + deltaMs).coerceAtLeast(0L)
