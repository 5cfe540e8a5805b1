/*
 * Supplies the list of game versions from four layers: an in-memory manifest, a JSON file in the
 * config data directory, the launcher manifest fetched over HTTP, and a built-in release list.
 * getCachedVersionsFast answers without network from memory, the file or the built-in list. The
 * suspending getVersions runs on the IO dispatcher, loads the file into memory, then tries the
 * network and rewrites the file on success. Once cachedManifest holds a nonempty list, both
 * methods return it without further I/O.
 */
package com.pririno.service

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import java.io.File
import java.net.HttpURLConnection
import java.net.URI

object MinecraftVersionService {
    /**
     * ignoreUnknownKeys lets decoding skip manifest fields that the model types don't declare.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private val cacheFile = File(ConfigService.dataDir, "version_manifest.json")
    /**
     * Set only by getVersions, and only to a manifest whose versions list is nonempty.
     */
    private var cachedManifest: MojangVersionManifest? = null

    // Fallback list with stable releases for offline mode
    private val offlineFallbackReleases = listOf(
        "1.21.4", "1.21.3", "1.21.1", "1.21",
        "1.20.6", "1.20.4", "1.20.2", "1.20.1", "1.20",
        "1.19.4", "1.19.3", "1.19.2", "1.19",
        "1.18.2", "1.18.1", "1.18",
        "1.17.1",
        "1.16.5",
        "1.15.2",
        "1.14.4",
        "1.12.2",
        "1.8.9",
        "1.7.10",
    ).map { MojangVersion(id = it, type = "release") }

    fun getCachedVersionsFast(): List<MojangVersion> {
        cachedManifest?.versions?.takeIf { it.isNotEmpty() }?.let { return it }

        // A missing, corrupt or unreadable file falls through silently to the built-in list.
        if (cacheFile.exists()) {
            try {
                val loaded = json.decodeFromString<MojangVersionManifest>(cacheFile.readText())
                if (loaded.versions.isNotEmpty()) {
                    // Not kept in memory, so that getVersions still fetches the network's list.
                    return loaded.versions
                }
            } catch (_: Exception) { }
        }

        return offlineFallbackReleases
    }

    suspend fun getVersions(): List<MojangVersion> = withContext(Dispatchers.IO) {
        cachedManifest?.versions?.takeIf { it.isNotEmpty() }?.let { return@withContext it }

        // The disk copy is loaded first so that a failed fetch can still return it at the end.
        if (cacheFile.exists()) {
            try {
                val loaded = json.decodeFromString<MojangVersionManifest>(cacheFile.readText())
                if (loaded.versions.isNotEmpty()) {
                    cachedManifest = loaded
                }
            } catch (_: Exception) { }
        }

        try {
            val url = URI("https://launchermeta.mojang.com/mc/game/version_manifest_v2.json").toURL()
            val connection = (url.openConnection() as HttpURLConnection).apply {
                // Connect and read each time out after 4000 ms, so a stalled server gives up after
                // about four seconds per phase.
                connectTimeout = 4000
                readTimeout = 4000
                requestMethod = "GET"
            }

            // Any non-200 response skips to the final return without touching the cache.
            if (connection.responseCode == 200) {
                val responseText = connection.inputStream.bufferedReader().use { it.readText() }
                val loaded = json.decodeFromString<MojangVersionManifest>(responseText)
                if (loaded.versions.isNotEmpty()) {
                    cachedManifest = loaded
                    // A failed file write is ignored; the in-memory manifest still serves later
                    // calls.
                    try { cacheFile.writeText(responseText) } catch (_: Exception) { }
                    return@withContext loaded.versions
                }
            }
        } catch (_: Exception) { }

        // Returns the disk-loaded manifest if there is one, else the built-in releases; an empty
        // list from the network also ends here.
        return@withContext cachedManifest?.versions ?: offlineFallbackReleases
    }
}
