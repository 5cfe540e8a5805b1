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
        val resourcesCacheDir = File(ConfigService.dataDir, "resources_cache")
        if (resourcesCacheDir.exists()) {
            resourcesCacheDir.deleteRecursively()
        }
        val cacheDir = File(ConfigService.dataDir, "cache/images")
        if (cacheDir.exists()) {
            // Only the contents: ImageCacheService keeps writing into this folder.
            cacheDir.listFiles()?.forEach { it.deleteRecursively() }
        }
        // The archive of a modpack install still running is kept.
        ConfigService.dataDir.listFiles { f -> f.name.startsWith("tmp_mrpack_") && f.name.endsWith(".mrpack") }
            ?.filter { it != ModpackService.currentTmpFile }
            ?.forEach { it.delete() }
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
