/*
 * Queries the Modrinth search API for one page of projects of a given type, optionally filtered by
 * game version and mod loader, and decodes the JSON reply. When search text is given on the first
 * page, hits are regrouped by how closely their title or slug matches. A non-2xx status or any
 * exception yields a default ModrinthSearchResult().
 */
package com.pririno.service

import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder

internal suspend fun searchModrinth(
    projectType: String,
    gameVersion: String?,
    loader: String?,
    query: String,
    offset: Int,
    limit: Int
): ModrinthSearchResult {
    return try {
        // Each filter is its own inner array, e.g. type mod with version 1.20.1 gives
        // [["project_type:mod"],["versions:1.20.1"]].
        val facetsList = mutableListOf("[\"project_type:$projectType\"]")
        if (!gameVersion.isNullOrBlank()) {
            facetsList.add("[\"versions:$gameVersion\"]")
        }
        // The loader filter is applied only to mods; other project types and vanilla ignore it.
        if (!loader.isNullOrBlank() && projectType == "mod" && !loader.equals("VANILLA", ignoreCase = true)) {
            facetsList.add("[\"categories:${loader.lowercase()}\"]")
        }
        val facetsJson = "[" + facetsList.joinToString(",") + "]"
        val encodedFacets = URLEncoder.encode(facetsJson, "UTF-8")
        val trimmedQuery = query.trim()
        val encodedQuery = URLEncoder.encode(trimmedQuery, "UTF-8")
        // Blank search text sorts by download count; otherwise by relevance.
        val sortIndex = if (trimmedQuery.isNotEmpty()) "relevance" else "downloads"
        val urlStr = "https://api.modrinth.com/v2/search?query=$encodedQuery&facets=$encodedFacets&offset=$offset&limit=$limit&index=$sortIndex"
        val conn = URI(urlStr).toURL().openConnection() as HttpURLConnection
        conn.setRequestProperty("User-Agent", "MeLauncher/1.0 (ModrinthClient)")
        conn.connectTimeout = 5000
        conn.readTimeout = 6000
        if (conn.responseCode in 200..299) {
            val content = conn.inputStream.bufferedReader().use { it.readText() }
            val res = ModrinthService.json.decodeFromString<ModrinthSearchResult>(content)
            // Regrouping touches only offset 0; sortedBy is stable, so server order is kept within
            // each group.
            if (trimmedQuery.isNotEmpty() && offset == 0) {
                val qLower = trimmedQuery.lowercase()
                // Exact title/slug matches first, then prefix matches, then the rest
                val sortedHits = res.hits.sortedBy { hit ->
                    val title = hit.title.lowercase()
                    val slug = hit.slug.lowercase()
                    when {
                        title == qLower || slug == qLower -> 0
                        title.startsWith(qLower) || slug.startsWith(qLower) -> 1
                        else -> 2
                    }
                }
                res.copy(hits = sortedHits)
            } else {
                res
            }
        } else {
            ModrinthSearchResult()
        }
    } catch (e: Exception) {
        ModrinthSearchResult()
    }
}
