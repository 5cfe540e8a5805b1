package com.pririno.ui.dialogs

import androidx.compose.runtime.MutableState

import com.pririno.service.ConfigService
import com.pririno.service.ModpackService

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Empties the image cache (cache/images), removes the extracted resources (resources_cache) and
 * the leftover tmp_mrpack_*.mrpack archives under the data directory; a folder that does not
 * exist is skipped.
 */
suspend fun clearCacheAction(cacheCleanStatus: MutableState<String?>) {
    try {
        // A file that could not be deleted makes the result an error rather than a success.
        var failed = false
        val resourcesCacheDir = File(ConfigService.dataDir, "resources_cache")
        if (resourcesCacheDir.exists()) {
            if (!resourcesCacheDir.deleteRecursively()) failed = true
        }
        val cacheDir = File(ConfigService.dataDir, "cache/images")
        if (cacheDir.exists()) {
            // Only the contents: ImageCacheService keeps writing into this folder.
            cacheDir.listFiles()?.forEach { if (!it.deleteRecursively()) failed = true }
        }
        // The archive of a modpack install still running is kept.
        ConfigService.dataDir.listFiles { f -> f.name.startsWith("tmp_mrpack_") && f.name.endsWith(".mrpack") }
            ?.filter { it != ModpackService.currentTmpFile }
            ?.forEach { if (!it.delete()) failed = true }
        // The status is Compose state, so it is written on Main after the deletes finish.
        withContext(Dispatchers.Main) {
            if (failed) cacheCleanErrorStatus(cacheCleanStatus) else cacheCleanSuccessStatus(cacheCleanStatus)
        }
    } catch (e: Exception) {
        // Any failure while deleting is reported to the UI as a cleanup error
        withContext(Dispatchers.Main) {
            cacheCleanErrorStatus(cacheCleanStatus)
        }
    }
}
