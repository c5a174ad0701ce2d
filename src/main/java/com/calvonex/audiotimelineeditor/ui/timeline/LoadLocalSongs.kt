package com.calvonex.audiotimelineeditor.ui.timeline

import android.content.Context

// Body of the coroutine block that loads local songs before the picker opens.
internal fun loadLocalSongs(context: Context): List<LocalSongItem> = queryLocalSongs(context)
