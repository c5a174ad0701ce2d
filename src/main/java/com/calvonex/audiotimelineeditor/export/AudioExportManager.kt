package com.calvonex.audiotimelineeditor.export

import android.content.Context
import android.net.Uri
import com.calvonex.audiotimelineeditor.model.Project

object AudioExportManager {
    suspend fun export(
        context: Context,
        project: Project,
        outputUri: Uri,
        options: AudioExportOptions,
        onProgress: (AudioExportProgress) -> Unit,
    ): Result<Unit> = Result.failure(UnsupportedOperationException("TODO"))
}
