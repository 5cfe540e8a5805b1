package com.pririno.ui.dialogs

import androidx.compose.runtime.MutableState

import com.pririno.service.ConfigService

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Removes the tmp and .cache folders under the data directory; a folder that does not exist is
 * skipped.
 */
suspend fun clearCacheAction(cacheCleanStatus: MutableState<String?>) {
    try {
        val tmpDir = File(ConfigService.dataDir, "tmp")
        if (tmpDir.exists()) {
            tmpDir.deleteRecursively()
        }
        val cacheDir = File(ConfigService.dataDir, ".cache")
        if (cacheDir.exists()) {
            cacheDir.deleteRecursively()
        }
        // The status is Compose state, so it is written on Main after the deletes finish.
        withContext(Dispatchers.Main) {
            cacheCleanSuccessStatus(cacheCleanStatus)
        }
    } catch (e: Exception) {
        // Any failure while deleting is reported to the UI as a cleanup error
        withContext(Dispatchers.Main) {
            cacheCleanErrorStatus(cacheCleanStatus)
        }
    }
}
