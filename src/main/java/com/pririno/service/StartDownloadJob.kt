/*
 * Runs a version download that copies progress into shared service fields, then clears the busy
 * state and reports the result on the main thread.
 */
package com.pririno.service

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun startDownloadJob(versionId: String, onFinished: (Boolean) -> Unit) {
    var finishedSuccessfully = false
    try {
        finishedSuccessfully = MinecraftDownloadService.downloadVersion(
            versionId,
            { p, txt ->
                MinecraftDownloadService.downloadProgress = p
                MinecraftDownloadService.downloadStatusText = txt
            },
            { MinecraftDownloadService.isCancelledFlag })
    } catch (e: Exception) {
        finishedSuccessfully = false
    }
    // Reset whether the download succeeded, failed or threw.
    MinecraftDownloadService.isDownloading = false
    MinecraftDownloadService.downloadingVersionId = null
    withContext(Dispatchers.Main) {
        // A cancelled run reports false even if the download returned true.
        onFinished(finishedSuccessfully && !MinecraftDownloadService.isCancelledFlag)
    }
}
