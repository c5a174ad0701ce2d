/*
 * Converts between millisecond positions and "m:ss.t" text. Formatting clamps negatives to zero
 * and rounds to tenths. Parsing returns milliseconds, or null for invalid text.
 */
package com.calvonex.audiotimelineeditor.ui.timeline

import java.util.Locale
import kotlin.math.roundToLong

fun formatTimelineTime(timeMs: Long): String {
    val safe = timeMs.coerceAtLeast(0L)
    // Rounded to tenths before the split, so 59_960 ms carries into "1:00.0".
    val tenths = (safe + 50L) / 100L
    val minutes = tenths / 600L
    val seconds = (tenths % 600L).toDouble() / 10.0
    // "%04.1f" zero-pads seconds, so 65_040 ms becomes "1:05.0".
    return String.format(Locale.US, "%d:%04.1f", minutes, seconds)
}

fun parseTimelineTime(value: String): Long? {
    val normalized = value.trim().replace(',', '.')
    if (normalized.isEmpty()) return null
    val totalSeconds = if (':' in normalized) {
        val parts = normalized.split(':')
        if (parts.size != 2) return null
        val minutes = parts[0].trim().toLongOrNull() ?: return null
        val seconds = parts[1].trim().toDoubleOrNull() ?: return null
        // "1:75" is rejected, but plain "75" parses as 75 seconds.
        if (minutes < 0L || seconds < 0.0 || seconds >= 60.0) return null
        minutes * 60.0 + seconds
    } else {
        val seconds = normalized.toDoubleOrNull() ?: return null
        if (seconds < 0.0) return null
        seconds
    }
    // "1:02,5" becomes 62.5 seconds, which is 62_500 ms.
    return (totalSeconds * 1000.0).roundToLong()
}
