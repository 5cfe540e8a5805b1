/*
 * Sends the same Modrinth query as queryCompatibleVersion but returns the whole list left by
 * filterVersionsForLoader. There is no release preference and no dependency check. A non-2xx
 * response or any exception gives an empty list instead of null.
 */
package com.pririno.service

import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer

internal suspend fun queryCompatibleVersions(
    gameVersion: String?,
    loader: String?,
    projectId: String
): List<ModrinthVersion> = withContext(Dispatchers.IO) {
    try {
        val params = buildList {
            if (!gameVersion.isNullOrBlank()) add("game_versions=${URLEncoder.encode("[\"$gameVersion\"]", "UTF-8")}")
            if (!loader.isNullOrBlank()) add("loaders=${URLEncoder.encode("[\"${loader.lowercase()}\"]", "UTF-8")}")
        }.joinToString("&")

        val queryString = if (params.isNotEmpty()) "?$params" else ""
        val url = URI("https://api.modrinth.com/v2/project/$projectId/version$queryString").toURL()
        val conn = url.openConnection() as HttpURLConnection
        conn.setRequestProperty("User-Agent", "MeLauncher/1.0 (ModrinthClient)")
        // Both connect and read wait at most 8000 ms. A stalled request throws and reaches the
        // catch, which returns an empty list.
        conn.connectTimeout = 8000
        conn.readTimeout = 8000
        if (conn.responseCode !in 200..299) return@withContext emptyList<ModrinthVersion>()

        val body = conn.inputStream.bufferedReader().use { it.readText() }
        val rawVersions: List<ModrinthVersion> = ModrinthService.json.decodeFromString(
             ListSerializer(ModrinthVersion.serializer()), body
        )

        // Фильтруем версии по лоадеру
        ModrinthService.filterVersionsForLoader(rawVersions, loader)
    } catch (e: Exception) { emptyList() }
}
