package com.pririno.service

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Suppress("FunctionName")
internal suspend fun startDownloadJob(versionId: String, onFinished: (Boolean) -> Unit) {
    var finishedSuccessfully = false
    try {
        val ok = MinecraftDownloadService.downloadVersion(
            versionId,
            { p, txt ->
                MinecraftDownloadService.downloadProgress = p
                MinecraftDownloadService.downloadStatusText = txt
            },
            { MinecraftDownloadService.isCancelledFlag })
        finishedSuccessfully = ok
    } catch (e: Exception) {
        finishedSuccessfully = false
    }
    // These flags are cleared after success, failure or exception, before the callback runs.
    MinecraftDownloadService.isDownloading = false
    MinecraftDownloadService.downloadingVersionId = null
    withContext(Dispatchers.Main) {
        // A cancel reports failure even when downloadVersion returned true.
        onFinished(finishedSuccessfully && !MinecraftDownloadService.isCancelledFlag)
    }
}
