/*
 * Downloads a project's versions from the Modrinth API and narrows them with
 * ModrinthService.filterVersionsForLoader. It then prefers release versions and, when installed
 * entries are given, a version whose required dependencies fit what is installed. It returns null
 * on a non-2xx response or any exception.
 */
package com.pririno.service

import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer

internal suspend fun queryCompatibleVersion(
    gameVersion: String?,
    loader: String?,
    projectId: String,
    installed: Map<String, InstalledEntry>
): ModrinthVersion? = withContext(Dispatchers.IO) {
    try {
        val params = buildList {
            // Each filter is sent as a URL-encoded JSON array, so gameVersion 1.20.1 becomes
            // game_versions=["1.20.1"]. A null or blank value adds no parameter.
            if (!gameVersion.isNullOrBlank()) add("game_versions=${URLEncoder.encode("[\"$gameVersion\"]", "UTF-8")}")
            if (!loader.isNullOrBlank()) add("loaders=${URLEncoder.encode("[\"${loader.lowercase()}\"]", "UTF-8")}")
        }.joinToString("&")

        val queryString = if (params.isNotEmpty()) "?$params" else ""
        val url = URI("https://api.modrinth.com/v2/project/$projectId/version$queryString").toURL()
        val conn = url.openConnection() as HttpURLConnection
        conn.setRequestProperty("User-Agent", "MeLauncher/1.0 (ModrinthClient)")
        conn.connectTimeout = 8000
        conn.readTimeout = 8000
        if (conn.responseCode !in 200..299) return@withContext null

        val body = conn.inputStream.bufferedReader().use { it.readText() }
        val rawVersions: List<ModrinthVersion> = ModrinthService.json.decodeFromString(
            ListSerializer(ModrinthVersion.serializer()), body
        )

        // Фильтруем версии по лоадеру
        val filteredVersions = ModrinthService.filterVersionsForLoader(rawVersions, loader)

        val preferred = filteredVersions.filter { it.version_type.equals("release", true) }
        // If no release survives filtering, every filtered version of any type becomes a
        // candidate.
        val pool = preferred.ifEmpty { filteredVersions }

        // Сначала ищем версию без конфликтов зависимостей
        if (installed.isNotEmpty()) {
            // A dependency conflicts only when it is required, names both a project and a version,
            // and that project is installed under a different versionId. Projects that are not
            // installed never block a candidate.
            val compatible = pool.firstOrNull { version ->
                version.dependencies
                    .filter { it.dependency_type.equals("required", true) && !it.project_id.isNullOrBlank() && !it.version_id.isNullOrBlank() }
                    .all { dep ->
                        val inst = installed[dep.project_id!!]
                        inst == null || inst.versionId == dep.version_id
                    }
            }
            if (compatible != null) return@withContext compatible
        }

        // This runs when nothing is installed or no candidate is conflict-free. It takes the first
        // candidate in the order filtering left it, and gives null if the pool is empty.
        pool.firstOrNull()
    } catch (e: Exception) { null }
}
