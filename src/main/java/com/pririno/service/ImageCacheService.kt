/*
 * Resolves image URLs to bitmaps through two cache layers: a process-wide memory map, then files
 * on disk, and downloads over HTTP only when the disk copy is missing or empty. Disk and network
 * work runs on the IO dispatcher. The composable helper wraps getImage so the UI recomposes once
 * the bitmap arrives.
 */
package com.pririno.service

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.loadImageBitmap
import java.io.ByteArrayInputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ImageCacheService {

    /**
     * Created when the object is first accessed; the result of mkdirs is ignored.
     */
    private val cacheDir = File(ConfigService.dataDir, "cache/images").also { it.mkdirs() }
    private val memCache = ConcurrentHashMap<String, ImageBitmap>()

    suspend fun getImage(url: String?): ImageBitmap? {
        if (url.isNullOrBlank()) return null
        // A memory hit returns without switching threads, and nothing in this object removes
        // entries.
        memCache[url]?.let { return it }
        return withContext(Dispatchers.IO) {
            // Disk cache file is named after the MD5 of the URL
            val hash = md5(url)
            val cachedFile = File(cacheDir, "$hash.img")
            // A zero-length file counts as missing, so an earlier empty write leads to a fresh
            // download.
            if (!cachedFile.exists() || cachedFile.length() == 0L) {
                try {
                    val conn = URI(url).toURL().openConnection() as HttpURLConnection
                    conn.connectTimeout = 8000
                    conn.readTimeout = 8000
                    conn.setRequestProperty("User-Agent", "MeLauncher/1.0 (ModrinthClient)")
                    // A non-2xx status returns null and writes nothing to disk.
                    if (conn.responseCode !in 200..299) return@withContext null
                    val bytes = conn.inputStream.use { it.readBytes() }
                    // With an empty body nothing is written, so the read below fails and null is
                    // returned.
                    if (bytes.isNotEmpty()) cachedFile.writeBytes(bytes)
                } catch (_: Exception) {
                    return@withContext null
                }
            }
            try {
                val bytes = cachedFile.readBytes()
                val image = loadImageBitmap(ByteArrayInputStream(bytes))
                memCache[url] = image
                image
            } catch (_: Exception) {
                // Undecodable data is deleted so the next call downloads it again.
                cachedFile.delete()
                null
            }
        }
    }

    private fun md5(input: String): String {
        val md = MessageDigest.getInstance("MD5")
        return md.digest(input.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }
}

@Composable
fun rememberAsyncImage(url: String?): ImageBitmap? {
    // Keyed on url, so a new URL shows null until its own load finishes.
    var image by remember(url) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(url) {
        image = if (url.isNullOrBlank()) null else ImageCacheService.getImage(url)
    }
    return image
}
