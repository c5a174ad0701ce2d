/*
 * Loads the device's song list into Compose state. It raises the loading flag, runs
 * queryLocalSongs on the IO dispatcher and publishes the returned list. It then clears the flag
 * and sets the import status from the result.
 */
package com.calvonex.audiotimelineeditor.ui.timeline

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class TimelineScreenSongLibraryLoader(
    private val isSongLibraryLoading: MutableState<Boolean>,
    private val context: Context,
    private val availableSongs: MutableState<List<LocalSongItem>>,
    private val importStatus: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        isSongLibraryLoading.value = true
        val songs = withContext(Dispatchers.IO) {
            queryLocalSongs(context)
        }
        availableSongs.value = songs
        isSongLibraryLoading.value = false
        // An empty list shows No songs found, while any songs clear the status to null.
        importStatus.value = if (availableSongs.value.isEmpty()) "No songs found" else null
    }
}
