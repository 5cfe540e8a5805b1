package com.pririno.service

import com.pririno.model.Instance
import com.pririno.model.ModLoader
import kotlinx.coroutines.CancellationException

@Suppress("unused")
internal suspend fun installProject2(hit: ModrinthHit, instance: Instance): Result<String> {
    return try {
        // Only mods are filtered by loader; vanilla instances and other project types use none
        val loader = if (hit.project_type == "mod") {
            // For mods, the enum name in lowercase becomes the loader filter.
            if (instance.loader == ModLoader.VANILLA) null
            else instance.loader.name.lowercase()
        } else null

        val installed = ModrinthService.getInstalledProjects(instance)
        val version = ModrinthService.getCompatibleVersion(hit.project_id, instance.gameVersion, loader, installed)
            ?: return Result.failure(Exception("Совместимая версия не найдена"))
        // The set is seeded with this project's own id before installing.
        ModrinthService.internalInstallVersion(hit, version, instance, mutableSetOf(hit.project_id))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) { Result.failure(e) }
}
