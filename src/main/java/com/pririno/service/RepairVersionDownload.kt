/*
 * Passes its arguments straight to the download service and returns that call's success result.
 */
package com.pririno.service

suspend fun repairVersionDownload(
    versionId: String,
    onProgress: (Float, String) -> Unit,
    isCancelled: () -> Boolean
): Boolean {
    return MinecraftDownloadService.downloadVersion(versionId, onProgress, isCancelled)
}
