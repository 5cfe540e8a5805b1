/*
 * Finds an icon image inside a mod or resource-pack archive and exposes it to Compose.
 * loadIconFromArchive first checks the hit cache and the miss set, then opens the archive and
 * hands it to resolveIcon. resolveIcon builds a list of candidate paths from mod metadata and
 * fixed root names, and if none of those decodes it scans every entry by name. tryDecode turns any
 * read or decode failure into null, so the next candidate gets its turn. rememberArchiveIcon runs
 * the loader on the IO dispatcher and returns null until that load finishes.
 */
package com.pririno.util

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.loadImageBitmap
import java.io.ByteArrayInputStream
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Extracts an icon from a .zip/.jar archive: an icon path declared in mod
 * metadata, `pack.png` or a common icon/logo file name.
 */
object ArchiveIconLoader {

    /**
     * Holds decoded icons, using the same key as misses. Entries are never removed here, so a file
     * that is rewritten gets a new key instead of replacing the old one.
     */
    private val cache = ConcurrentHashMap<String, ImageBitmap>()

    /** Кэш архивов, в которых иконка не найдена. */
    private val misses = ConcurrentHashMap.newKeySet<String>()

    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    fun loadIconFromArchive(file: File): ImageBitmap? {
        if (!file.exists() || !file.isFile) return null
        // A key looks like "/mods/a.jar:1700000000000", so a change to the modification time makes
        // the next call read the file again.
        val key = "${file.absolutePath}:${file.lastModified()}"
        cache[key]?.let { return it }
        if (key in misses) return null

        // Dropping ".disabled" lets "foo.jar.disabled" count as a jar. Any other extension is
        // recorded as a miss without opening the file.
        val low = file.name.lowercase().removeSuffix(".disabled")
        if (!(low.endsWith(".jar") || low.endsWith(".zip"))) {
            misses.add(key)
            return null
        }

        // A corrupt or unreadable archive throws here and is recorded as a miss, so it is not
        // reopened until its modification time changes.
        val bmp = try {
            ZipFile(file).use { zip -> resolveIcon(zip) }
        } catch (_: Exception) {
            null
        }
        if (bmp != null) cache[key] = bmp else misses.add(key)
        return bmp
    }

    /**
     * Находит иконку по списку кандидатов:
     *  1) icon из fabric.mod.json,
     *  2) logoFile / catalogueImageIcon из mods.toml (NeoForge/Forge),
     *  3) metadata.icon из quilt.mod.json,
     *  4) фиксированные имена корня (pack.png, icon.png, logo.png),
     *  5) fallback: скан по именам (icon/logo в корне, иконки в assets/&lt;modid&gt;/, mod_icon.png).
     */
    private fun resolveIcon(zip: ZipFile): ImageBitmap? {
        val candidates = mutableListOf<String>()

        // -------- Fabric: fabric.mod.json → icon --------
        zip.getEntry("fabric.mod.json")?.let { entry ->
            try {
                val text = readEntryText(zip, entry)
                // A non-object root or a missing icon falls to else. For a size map, the first
                // value in map order is taken, not the largest size.
                when (val icon = json.parseToJsonElement(text).let { it as? JsonObject }?.get("icon")) {
                    is JsonPrimitive -> icon.content.takeIf { it.isNotBlank() }?.let(candidates::add)
                    is JsonObject ->
                        // Map { "64": "icon64.png", ... } — берем первый путь
                        icon.values.mapNotNull { (it as? JsonPrimitive)?.content }
                            .firstOrNull()?.let(candidates::add)
                    else -> {}
                }
            } catch (_: Exception) { }
        }

        // -------- NeoForge / Forge: logoFile / catalogueImageIcon --------
        for (tomlPath in listOf("META-INF/neoforge.mods.toml", "META-INF/mods.toml")) {
            zip.getEntry(tomlPath)?.let { entry ->
                try {
                    val text = readEntryText(zip, entry)
                    // Each regex keeps only its first match. Both toml files are read if present,
                    // so they can add up to four candidates, in file order.
                    Regex("""logoFile\s*=\s*["']([^"']+)["']""").find(text)
                        ?.groupValues?.getOrNull(1)?.let { if (it.isNotBlank()) candidates.add(it) }
                    Regex("""catalogueImageIcon\s*=\s*["']([^"']+)["']""").find(text)
                        ?.groupValues?.getOrNull(1)?.let { if (it.isNotBlank()) candidates.add(it) }
                } catch (_: Exception) { }
            }
        }

        // -------- Quilt: quilt.mod.json → quilt_loader.metadata.icon --------
        zip.getEntry("quilt.mod.json")?.let { entry ->
            try {
                val text = readEntryText(zip, entry)
                val icon = json.parseToJsonElement(text).let { it as? JsonObject }
                    ?.get("quilt_loader")?.let { it as? JsonObject }
                    ?.get("metadata")?.let { it as? JsonObject }
                    ?.get("icon")
                when (icon) {
                    is JsonPrimitive -> icon.content.takeIf { it.isNotBlank() }?.let(candidates::add)
                    is JsonObject ->
                        icon.values.mapNotNull { (it as? JsonPrimitive)?.content }
                            .firstOrNull()?.let(candidates::add)
                    else -> {}
                }
            } catch (_: Exception) { }
        }

        // -------- фиксированные имена корня --------
        candidates += listOf("pack.png", "icon.png", "logo.png")

        // Candidates are tried in insertion order, so metadata paths win over the fixed names. A
        // leading slash is trimmed because zip entry names are relative. A path that exists but
        // fails to decode moves on to the next candidate.
        var decoded = candidates.firstNotNullOfOrNull { path ->
            zip.getEntry(path.trimStart('/'))?.let { tryDecode(zip, it) }
        }
        if (decoded != null) return decoded

        // -------- fallback: скан по именам --------
        for (e in zip.entries()) {
            if (e.isDirectory) continue
            val n = e.name.lowercase()
            // For example, "Logo_Big.png" at the root matches, while "textures/icon.png" does not
            // because it contains '/'.
            val rootIcon = !n.contains('/') && n.endsWith(".png") &&
                (n.contains("icon") || n.contains("logo"))
            val assetIcon = (n.startsWith("assets/") &&
                (n.endsWith("/icon.png") || n.endsWith("/logo.png") ||
                 n.endsWith("/mod icon.png"))) || n.endsWith("mod_icon.png")
            if (!rootIcon && !assetIcon) continue
            decoded = tryDecode(zip, e)
            if (decoded != null) return decoded
        }
        return null
    }

    private fun readEntryText(zip: ZipFile, entry: ZipEntry): String =
        zip.getInputStream(entry).bufferedReader().use { it.readText() }

    private fun tryDecode(zip: ZipFile, entry: ZipEntry): ImageBitmap? = try {
        val bytes = zip.getInputStream(entry).use { it.readBytes() }
        // An empty entry is skipped without calling the decoder.
        if (bytes.isEmpty()) null else loadImageBitmap(ByteArrayInputStream(bytes))
    } catch (_: Exception) {
        null
    }
}

@Composable
fun rememberArchiveIcon(file: File): ImageBitmap? {
    // The remember keys match the effect keys, so a changed file resets the icon to null before it
    // reloads.
    val icon = remember(file.absolutePath, file.lastModified()) {
        mutableStateOf<ImageBitmap?>(null)
    }

    LaunchedEffect(file.absolutePath, file.lastModified()) {
        // Opening the archive and decoding the image block, so they run on IO. The effect restarts
        // when the path or modification time changes.
        icon.value = withContext(Dispatchers.IO) {
            ArchiveIconLoader.loadIconFromArchive(file)
        }
    }

    return icon.value
}
