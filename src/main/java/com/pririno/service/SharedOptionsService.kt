package com.pririno.service

import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps a single shared options file (shared_options.txt) in the data directory.
 *
 * If the shared file is missing, it is seeded from the first usable options.txt found
 * among the instances.
 *
 * Before launch the shared options are written into the instance's options.txt, adapted to
 * the game version; after the session, options the instance changed are merged back into
 * the shared file.
 */
object SharedOptionsService {

    val sharedOptionsFile: File = File(ConfigService.dataDir, "shared_options.txt")
    
    // Instance options as written before launch, keyed by instance path
    private val preLaunchSnapshots = ConcurrentHashMap<String, Map<String, String>>()

    init {
        // This runs on first access to the object, so the shared file may be seeded before any
        // sync call.
        initIfMissing()
    }

    /**
     * Seeds the shared options file with the first valid options.txt found in instances
     * if it doesn't already exist.
     */
    fun initIfMissing() {
        // Files under 20 bytes are treated as unusable and may be reseeded.
        if (!sharedOptionsFile.exists() || sharedOptionsFile.length() < 20) {
            // Find first valid options.txt in instances
            val seedFile = ConfigService.instancesDir.listFiles()?.map { File(it, "options.txt") }?.firstOrNull { 
                // Only options.txt files over 50 bytes are used as a seed. If listFiles returns
                // null, no seed is found.
                it.exists() && it.length() > 50L
            }
            seedFile?.let {
                try {
                    it.copyTo(sharedOptionsFile, overwrite = true)
                } catch (_: Exception) {}
            }
        }
    }

    private data class McVersionInfo(
        val isLegacyPre17: Boolean,
        val isPre111: Boolean,
        val isPre113: Boolean
    )

    private fun parseVersionInfo(gameVersion: String): McVersionInfo {
        val v = gameVersion.trim().lowercase()
        /**
         * An empty version, the default argument, counts as modern.
         */
        if (v.isEmpty()) return McVersionInfo(false, false, false)

        val isPreClassic = v.startsWith("b1.") || v.startsWith("a1.") || 
                           v.startsWith("c0.") || v.startsWith("rd-") || v.startsWith("inf-")
        if (isPreClassic) return McVersionInfo(true, true, true)

        /**
         * Non-numeric segments are dropped, e.g. "1.8.9" gives [1, 8, 9], so legacy is false while
         * pre-1.11 and pre-1.13 are true.
         */
        val parts = v.split(".", "-", " ")
            .mapNotNull { it.toIntOrNull() }
        
        /**
         * Missing numbers default to 1.20, so unparseable versions are treated as modern.
         */
        val major = parts.getOrNull(0) ?: 1
        val minor = parts.getOrNull(1) ?: 20

        return if (major < 1) {
            McVersionInfo(true, true, true)
        } else if (major > 1) {
            McVersionInfo(false, false, false)
        } else {
            McVersionInfo(
                isLegacyPre17 = minor <= 6,
                isPre111 = minor <= 10,
                isPre113 = minor <= 12
            )
        }
    }

    /**
     * Translates a modern chunk render distance to legacy renderDistance index (0–3).
     */
    private fun chunksToLegacyRenderDistance(chunks: Int): Int {
        return when {
            chunks >= 13 -> 0  // Far
            chunks >= 7  -> 1  // Normal
            chunks >= 4  -> 2  // Short
            else         -> 3  // Tiny
        }
    }

    /**
     * Translates a legacy renderDistance index (0–3) to a modern chunk render distance.
     */
    private fun legacyRenderDistanceToChunks(idx: Int): Int {
        return when (idx) {
            0 -> 16  // Far
            1 -> 8   // Normal
            2 -> 4   // Short
            else -> 2 // Tiny
        }
    }

    /**
     * Formats a "language_region" lang string for the target version.
     *
     * - Pre-1.11: lowercase language, uppercase region (e.g. "en_US").
     * - Otherwise: all lowercase (e.g. "en_us").
     */
    private fun formatLangForVersion(lang: String, isPre111: Boolean): String {
        val parts = lang.split("_")
        // Values without exactly one underscore are returned unchanged.
        if (parts.size != 2) return lang // Fallback for unknown formats

        return if (isPre111) {
            // Uppercase region for pre-1.11
            "${parts[0].lowercase()}_${parts[1].uppercase()}"
        } else {
            // Keep modern 1.11+ snake_case lowercase
            "${parts[0].lowercase()}_${parts[1].lowercase()}"
        }
    }

    /**
     * Syncs the shared canonical options.txt to the instance directory.
     */
    fun syncToInstance(instanceDir: File, gameVersion: String = "") {
        initIfMissing()
        if (!sharedOptionsFile.exists() || sharedOptionsFile.length() < 20L) return

        val instOptionsFile = File(instanceDir, "options.txt")
        val ver = parseVersionInfo(gameVersion)
        val isLegacy = ver.isLegacyPre17 || LegacyResourceService.isLegacyVersion(gameVersion, null)

        try {
            val sharedMap = parseOptions(sharedOptionsFile)
            val instMap = if (instOptionsFile.exists()) parseOptions(instOptionsFile) else mutableMapOf()

            // No options.txt yet on a modern instance: copy the shared file as-is.
            if (!instOptionsFile.exists() && !isLegacy && !ver.isPre113) {
                // Only a 1.13+ instance with no options.txt gets the shared file verbatim; all
                // others go through the per-key merge below.
                sharedOptionsFile.copyTo(instOptionsFile, overwrite = true)
                // Take snapshot of the instance state as written
                preLaunchSnapshots[instanceDir.absolutePath] = parseOptions(instOptionsFile)
                return
            }

            for ((key, rawValue) in sharedMap) {
                // These keys are never carried in either direction.
                if (key == "version" || key == "lastServer") continue

                if (key.startsWith("key_")) {
                    val isModernKey = rawValue.startsWith("key.keyboard.") || rawValue.startsWith("key.mouse.")
                    // Before 1.13, "key.keyboard."/"key.mouse." names are dropped, so the instance
                    // keeps its own binding.
                    if (ver.isPre113 && isModernKey) continue
                    // From 1.13 on, numeric key codes are dropped, while named keys and other
                    // non-numeric values pass through.
                    if (!ver.isPre113 && !isModernKey && rawValue.toIntOrNull() != null) continue
                    instMap[key] = rawValue
                    continue
                }

                if (key.startsWith("soundCategory_")) {
                    if (isLegacy) continue
                    instMap[key] = rawValue
                    continue
                }

                when (key) {
                    "renderDistance" -> {
                        val chunkDist = rawValue.toIntOrNull() ?: continue
                        instMap[key] = if (isLegacy) {
                            // Shared values below 2, which no chunk distance takes, are read as legacy
                            // indices. For example, shared 12 becomes legacy index 1 (12 >= 7), and
                            // shared 2 stays 2 chunks and becomes legacy index 3.
                            val chunks = if (chunkDist <= 1) legacyRenderDistanceToChunks(chunkDist) else chunkDist
                            chunksToLegacyRenderDistance(chunks).toString()
                        } else {
                            val chunks = if (chunkDist <= 1) legacyRenderDistanceToChunks(chunkDist) else chunkDist
                            chunks.toString()
                        }
                    }
                    "lang" -> {
                        instMap[key] = formatLangForVersion(rawValue, ver.isPre111)
                    }
                    "music", "sound" -> {
                        // Outside legacy versions, shared "music"/"sound" entries are never
                        // written to the instance.
                        if (isLegacy) instMap[key] = rawValue
                    }
                    else -> {
                        instMap[key] = rawValue
                    }
                }
            }

            // On legacy versions these override any shared "music"/"sound" entries set in the loop
            // above.
            if (isLegacy) {
                sharedMap["soundCategory_master"]?.let { instMap["sound"] = it }
                sharedMap["soundCategory_music"]?.let { instMap["music"] = it }
            }

            writeOptions(instOptionsFile, instMap)
            // The exact map written becomes the baseline that syncFromInstance compares against.
            preLaunchSnapshots[instanceDir.absolutePath] = HashMap(instMap)

        } catch (_: Exception) {}
    }

    /**
     * Syncs the changes from the instance options.txt back to shared_options.txt.
     */
    fun syncFromInstance(instanceDir: File, gameVersion: String = "") {
        val instOptionsFile = File(instanceDir, "options.txt")
        if (!instOptionsFile.exists() || instOptionsFile.length() < 20L) return

        val ver = parseVersionInfo(gameVersion)
        val isLegacy = ver.isLegacyPre17 || LegacyResourceService.isLegacyVersion(gameVersion, null)

        try {
            val instMap = parseOptions(instOptionsFile)
            // Removing the snapshot means a second sync-back without a new launch finds none, so
            // every instance key then counts as changed and overwrites the shared value.
            val preMap = preLaunchSnapshots.remove(instanceDir.absolutePath)
            val sharedMap = if (sharedOptionsFile.exists()) parseOptions(sharedOptionsFile) else mutableMapOf()

            for ((key, value) in instMap) {
                if (key == "version" || key == "lastServer") continue

                // With no snapshot, prevValue is null, so every key except version and lastServer
                // is copied into the shared map.
                val prevValue = preMap?.get(key)
                if (prevValue != value) {
                    when (key) {
                        "renderDistance" -> {
                            // Legacy indices 0..3 become chunk counts, e.g. index 1 is stored as
                            // 8; other values are stored unchanged.
                            val idx = value.toIntOrNull() ?: continue
                            // Store canonical chunk distance to shared_options.txt
                            val chunkDist = if (isLegacy && idx in 0..3) {
                                legacyRenderDistanceToChunks(idx)
                            } else {
                                idx
                            }
                            sharedMap[key] = chunkDist.toString()
                        }
                        "lang" -> {
                            // Normalize lang to underscore lowercase for canonical shared storage
                            sharedMap[key] = formatLangForVersion(value, false)
                        }
                        "music" -> {
                            if (isLegacy) {
                                sharedMap["soundCategory_music"] = value
                            } else {
                                sharedMap[key] = value
                            }
                        }
                        "sound" -> {
                            if (isLegacy) {
                                sharedMap["soundCategory_master"] = value
                            } else {
                                sharedMap[key] = value
                            }
                        }
                        else -> {
                            sharedMap[key] = value
                        }
                    }
                }
            }

            writeOptions(sharedOptionsFile, sharedMap)
        } catch (_: Exception) {}
    }

    private fun parseOptions(file: File): LinkedHashMap<String, String> {
        val map = LinkedHashMap<String, String>()
        try {
            file.forEachLine { line ->
                val trimmed = line.trim()
                if (trimmed.isNotEmpty() && !trimmed.startsWith("#")) {
                    // The split is at the first colon, so values that contain colons stay whole.
                    // If a key repeats, the last line wins.
                    val sep = trimmed.indexOf(':')
                    // Lines that start with ':' have no key and are skipped.
                    if (sep > 0) {
                        val key = trimmed.substring(0, sep).trim()
                        val value = trimmed.substring(sep + 1).trim()
                        map[key] = value
                    }
                }
            }
        } catch (_: Exception) {}
        // On a read error, the lines parsed so far are returned.
        return map
    }

    private fun writeOptions(file: File, map: Map<String, String>) {
        try {
            // The whole file is rewritten, so '#' comments and skipped lines from the parsed file
            // are not kept.
            val text = map.entries.joinToString("\n") { "${it.key}:${it.value}" }
            file.writeText(text + "\n")
        } catch (_: Exception) {}
    }
}
