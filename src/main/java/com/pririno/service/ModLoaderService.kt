package com.pririno.service

import com.pririno.model.ModLoader
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

object ModLoaderService {

    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * Returns the version ID that the launcher will actually use when calling the game.
     * VANILLA  → gameVersion itself (the standard vanilla json).
     * FABRIC   → "fabric-<gameVersion>".
     * FORGE    → "forge-<gameVersion>".
     * NEOFORGE → "neoforge-<gameVersion>".
     * customLoaderVersion is currently ignored.
     */
    fun getLoaderVersionId(gameVersion: String, loader: ModLoader, customLoaderVersion: String? = null): String {
        return when (loader) {
            ModLoader.VANILLA -> gameVersion
            ModLoader.FABRIC -> "fabric-$gameVersion"
            ModLoader.FORGE -> "forge-$gameVersion"
            ModLoader.NEOFORGE -> "neoforge-$gameVersion"
        }
    }

    fun getSupportedLoadersForVersion(gameVersion: String): List<ModLoader> {
        val v = gameVersion.trim()
        if (v.isBlank()) return listOf(ModLoader.VANILLA)
        
        val vLower = v.lowercase()

        // Legacy 'c', 'a', 'b', 'rd', 'inf' indev/classic versions -> Vanilla only
        if (vLower.startsWith("c") || vLower.startsWith("a") || vLower.startsWith("b") || 
            vLower.startsWith("rd-") || vLower.startsWith("inf-") || vLower.startsWith("in-")) {
            return listOf(ModLoader.VANILLA)
        }

        // Weekly snapshots (e.g. 18w43a): Fabric from 18w43 on
        val weekMatch = Regex("^(\\d\\d)w(\\d\\d)").find(vLower)
        if (weekMatch != null) {
            val year = weekMatch.groupValues[1].toIntOrNull() ?: 0
            val week = weekMatch.groupValues[2].toIntOrNull() ?: 0
            return if (year > 18 || (year == 18 && week >= 43)) {
                listOf(ModLoader.VANILLA, ModLoader.FABRIC)
            } else {
                listOf(ModLoader.VANILLA)
            }
        }

        val versionNumberMatch = Regex("^(\\d+)\\.(\\d+)(?:\\.(\\d+))?").find(v)
        if (versionNumberMatch != null) {
            val major = versionNumberMatch.groupValues[1].toIntOrNull() ?: 1
            val minor = versionNumberMatch.groupValues[2].toIntOrNull() ?: 0
            val patch = versionNumberMatch.groupValues[3].toIntOrNull() ?: 0

            // Future major versions (e.g. 2.0+) are currently Fabric-only
            if (major >= 2) {
                return listOf(ModLoader.VANILLA, ModLoader.FABRIC)
            }

            // Vanilla & standard release versions below 1.7.10 -> Vanilla only
            if (minor < 7 || (minor == 7 && patch < 10)) {
                return listOf(ModLoader.VANILLA)
            }

            val isPreRelease = vLower.contains("pre") || vLower.contains("rc") || 
                               vLower.contains("snapshot") || vLower.contains("exp")

            // Pre-release, release candidate, snapshot and experimental versions: Fabric from 1.14 on, no Forge
            if (isPreRelease) {
                return if (minor >= 14) {
                    listOf(ModLoader.VANILLA, ModLoader.FABRIC)
                } else {
                    listOf(ModLoader.VANILLA)
                }
            }

            // Releases from 1.7.10: Forge always, Fabric from 1.14, NeoForge from 1.20.2
            val results = mutableListOf<ModLoader>()
            results.add(ModLoader.VANILLA)
            results.add(ModLoader.FORGE)
            
            if (minor >= 14) {
                results.add(ModLoader.FABRIC)
            }
            if (minor > 20 || (minor == 20 && patch >= 2)) {
                results.add(ModLoader.NEOFORGE)
            }
            
            return results
        }

        // Default fallback
        return listOf(ModLoader.VANILLA)
    }

    suspend fun isFabricAvailable(gameVersion: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val url = URI("https://meta.fabricmc.net/v2/versions/loader/$gameVersion").toURL()
            val conn = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 4_000; readTimeout = 4_000
                setRequestProperty("User-Agent", "MeLauncher")
            }
            if (conn.responseCode == 200) {
                val text = conn.inputStream.bufferedReader().use { it.readText() }
                val loaders = json.decodeFromString<List<FabricLoaderEntry>>(text)
                loaders.isNotEmpty()
            } else false
        } catch (_: Exception) { false }
    }

    suspend fun isForgeAvailable(gameVersion: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val url = URI("https://files.minecraftforge.net/net/minecraftforge/forge/promotions_slim.json").toURL()
            val conn = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 4_000; readTimeout = 4_000
                setRequestProperty("User-Agent", "MeLauncher")
            }
            if (conn.responseCode == 200) {
                val text = conn.inputStream.bufferedReader().use { it.readText() }
                text.contains("\"$gameVersion-latest\"") || text.contains("\"$gameVersion-recommended\"")
            } else false
        } catch (_: Exception) { false }
    }

    suspend fun isNeoForgeAvailable(gameVersion: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val url = URI("https://bmclapi2.bangbang93.com/neoforge/list/$gameVersion").toURL()
            val conn = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 4_000; readTimeout = 4_000
                setRequestProperty("User-Agent", "MeLauncher")
            }
            if (conn.responseCode == 200) {
                val text = conn.inputStream.bufferedReader().use { it.readText() }
                val loaders = json.decodeFromString<List<NeoForgeVersionEntry>>(text)
                loaders.isNotEmpty()
            } else false
        } catch (_: Exception) { false }
    }

    /**
     * Download & install Fabric profile json for the given game version.
     * Returns true if the profile json (versions/fabric-<gameVersion>) was installed, false on failure.
     */
    suspend fun installFabric(
        gameVersion: String,
        onProgress: (Float, String) -> Unit
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            onProgress(0.1f, "Получение версии Fabric Loader...")
            // Get the list of loader versions for this game version
            val listUrl = URI("https://meta.fabricmc.net/v2/versions/loader/$gameVersion").toURL()
            val listConn = (listUrl.openConnection() as HttpURLConnection).apply {
                connectTimeout = 6_000; readTimeout = 6_000
                setRequestProperty("User-Agent", "MeLauncher")
            }
            if (listConn.responseCode != 200) return@withContext false
            val text = listConn.inputStream.bufferedReader().use { it.readText() }
            val loaders = json.decodeFromString<List<FabricLoaderEntry>>(text)
            if (loaders.isEmpty()) return@withContext false
            // Pick the first stable loader version, otherwise the first listed one
            val selectedLoader = (loaders.firstOrNull { it.loader.stable } ?: loaders.first()).loader.version
            onProgress(0.2f, "Загрузка профиля Fabric $selectedLoader...")
            // Download the profile json
            val profileUrl = "https://meta.fabricmc.net/v2/versions/loader/$gameVersion/$selectedLoader/profile/json"
            val fabricVersionDir = File(MinecraftDownloadService.versionsDir, "fabric-$gameVersion")
            fabricVersionDir.mkdirs()
            val jsonFile = File(fabricVersionDir, "fabric-$gameVersion.json")
            MinecraftDownloadService.downloadFile(profileUrl, jsonFile)
            if (!jsonFile.exists() || jsonFile.length() < 50) return@withContext false
            onProgress(0.35f, "Профиль Fabric установлен.")
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Download the Forge installer jar and run it headlessly to install Forge.
     * Requires a Java executable path for running the installer.
     */
    suspend fun installForge(
        gameVersion: String,
        javaExe: File,
        onProgress: (Float, String) -> Unit
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            onProgress(0.1f, "Определение версии Forge для $gameVersion...")
            // Get best Forge version for this MC version from promotions_slim.json
            var forgeVersion: String? = null
            val promoUrl = URI("https://files.minecraftforge.net/net/minecraftforge/forge/promotions_slim.json").toURL()
            val promoConn = (promoUrl.openConnection() as HttpURLConnection).apply {
                connectTimeout = 6_000; readTimeout = 6_000
                setRequestProperty("User-Agent", "MeLauncher")
            }
            if (promoConn.responseCode == 200) {
                val promoText = promoConn.inputStream.bufferedReader().use { it.readText() }
                // Try recommended first, then latest
                val recKey = "\"$gameVersion-recommended\": \""
                val latKey = "\"$gameVersion-latest\": \""
                forgeVersion = when {
                    promoText.contains(recKey) -> promoText.substringAfter(recKey).substringBefore("\"")
                    promoText.contains(latKey) -> promoText.substringAfter(latKey).substringBefore("\"")
                    else -> null
                }
            }
            if (forgeVersion.isNullOrBlank()) return@withContext false

            val installerUrl = "https://maven.minecraftforge.net/net/minecraftforge/forge/$gameVersion-$forgeVersion/forge-$gameVersion-$forgeVersion-installer.jar"
            val tempInstaller = File(MinecraftDownloadService.dataDir, "temp-forge-installer.jar")
            onProgress(0.2f, "Скачивание установщика Forge ($gameVersion-$forgeVersion)...")
            MinecraftDownloadService.downloadFile(installerUrl, tempInstaller)
            if (!tempInstaller.exists() || tempInstaller.length() < 10_000) return@withContext false

            onProgress(0.4f, "Установка Forge в фоновом режиме...")
            // Create an empty launcher_profiles.json for the installer if it is missing
            val profilesJson = File(MinecraftDownloadService.dataDir, "launcher_profiles.json")
            if (!profilesJson.exists()) {
                profilesJson.writeText("{\"profiles\":{}}")
            }
            
            // Run the installer headlessly with the data directory as the install target
            val proc = ProcessBuilder(
                javaExe.absolutePath, "-jar", tempInstaller.absolutePath,
                "--installClient", MinecraftDownloadService.dataDir.absolutePath
            ).apply {
                directory(MinecraftDownloadService.dataDir)
                redirectErrorStream(true)
            }.start()

            // Drain stdout on its own thread so the process doesn't block and the timeout below still applies
            var lines = 0
            kotlin.concurrent.thread(isDaemon = true) {
                proc.inputStream.bufferedReader().use { r ->
                    while (r.readLine() != null) {
                        lines++
                        onProgress((0.4f + (lines.coerceAtMost(120) / 120f) * 0.5f).coerceAtMost(0.9f), "Установка Forge ($lines)...")
                    }
                }
            }
            val finished = proc.waitFor(5, java.util.concurrent.TimeUnit.MINUTES)
            if (!finished) {
                proc.destroyForcibly()
                tempInstaller.delete()
                return@withContext false
            }
            val exitCode = proc.exitValue()
            tempInstaller.delete()
            if (exitCode != 0) return@withContext false

            // The installer creates its own version directory (e.g. 1.7.10-Forge10.13.4.1614).
            // Find it and copy its json to the standard forge-<gameVersion> folder
            val vDirs = MinecraftDownloadService.versionsDir.listFiles() ?: emptyArray()
            val forgeVDir = vDirs.find { it.name.startsWith("$gameVersion-") && it.name.contains("forge", true) && it.name.contains(forgeVersion) }
            if (forgeVDir != null && File(forgeVDir, forgeVDir.name + ".json").exists()) {
                val targetStandardDir = File(MinecraftDownloadService.versionsDir, "forge-$gameVersion")
                if (forgeVDir.absolutePath != targetStandardDir.absolutePath) {
                    targetStandardDir.mkdirs()
                    File(forgeVDir, forgeVDir.name + ".json").copyTo(File(targetStandardDir, "forge-$gameVersion.json"), overwrite = true)
                }
                return@withContext true
            }
            false
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Download the NeoForge installer and run it headlessly to install the loader.
     *
     *   1. resolve a NeoForge version build for `gameVersion` (BMCLAPI list, then NeoForge Maven)
     *   2. download the matching installer jar (with mirror fallback)
     *   3. run it with `--install-client <dataDir>`, retrying once through the BMCLAPI mirror
     *
     * The installed version dir is then located in `versions/` and its json is copied
     * to the standard `neoforge-<gameVersion>` folder.
     *
     * Requires a Java executable path for running the installer (javaw.exe is swapped
     * for a sibling java.exe when present).
     */
    suspend fun installNeoForge(
        gameVersion: String,
        javaExe: File,
        onProgress: (Float, String) -> Unit
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            onProgress(0.1f, "Получение версий NeoForge...")
            var selectedVer: String? = null

            // Primary: BMCLAPI NeoForge list for this game version.
            try {
                val listUrl = URI("https://bmclapi2.bangbang93.com/neoforge/list/$gameVersion").toURL()
                val listConn = (listUrl.openConnection() as HttpURLConnection).apply {
                    connectTimeout = 5_000; readTimeout = 5_000
                    setRequestProperty("User-Agent", "MeLauncher")
                }
                if (listConn.responseCode == 200) {
                    val jsonText = listConn.inputStream.bufferedReader().use { it.readText() }
                    val entries = json.decodeFromString<List<NeoForgeVersionEntry>>(jsonText)
                    val allVers = entries.map { it.version }.filter { it.isNotBlank() }
                    val stable = allVers.filter { !it.contains("-alpha", true) && !it.contains("-beta", true) }
                    val pool = stable.ifEmpty { allVers }
                    selectedVer = pool.maxByOrNull { ver ->
                        ver.substringBefore("-").split(".").map { it.toIntOrNull() ?: 0 }
                            .fold(0L) { acc, n -> acc * 10000L + n }
                    }
                }
            } catch (_: Exception) {}

            // Fallback: NeoForge official Maven listing.
            if (selectedVer.isNullOrBlank()) {
                val mavenUrl = URI("https://maven.neoforged.net/api/maven/versions/releases/net/neoforged/neoforge").toURL()
                val mavenConn = (mavenUrl.openConnection() as HttpURLConnection).apply {
                    connectTimeout = 8_000; readTimeout = 8_000
                    setRequestProperty("User-Agent", "MeLauncher")
                }
                if (mavenConn.responseCode == 200) {
                    val jsonText = mavenConn.inputStream.bufferedReader().use { it.readText() }
                    // Map "1.20.1" → "20.1." prefix used by NeoForge ("20.X.Y-...")
                    val parts = gameVersion.split(".")
                    val prefix = when {
                        parts.size >= 2 && parts[0] == "1" -> parts[1] + "." + (parts.getOrNull(2) ?: "0") + "."
                        parts.size >= 2 -> parts[0] + "." + parts[1] + "."
                        else -> null
                    }
                    if (prefix != null) {
                        val allMatches = Regex("\"(" + Regex.escape(prefix) + "[^\"]+)\"").findAll(jsonText)
                            .map { it.groupValues[1] }.toList()
                        val stable = allMatches.filter { !it.contains("-alpha", true) && !it.contains("-beta", true) }
                        val pool = stable.ifEmpty { allMatches }
                        selectedVer = pool.maxByOrNull { ver ->
                            ver.substringBefore("-").split(".").map { it.toIntOrNull() ?: 0 }
                                .fold(0L) { acc, n -> acc * 10000L + n }
                        }
                    }
                }
            }

            if (selectedVer.isNullOrBlank()) return@withContext false

            // Try official NeoForge Maven first, then BMCLAPI mirror fallback.
            val installerUrls = listOf(
                "https://maven.neoforged.net/releases/net/neoforged/neoforge/$selectedVer/neoforge-$selectedVer-installer.jar",
                "https://bmclapi2.bangbang93.com/maven/net/neoforged/neoforge/$selectedVer/neoforge-$selectedVer-installer.jar"
            )
            val tempInstaller = File(MinecraftDownloadService.dataDir, "temp-neoforge-installer.jar")
            if (tempInstaller.exists()) tempInstaller.delete()

            onProgress(0.2f, "Скачивание установщика NeoForge ($selectedVer)...")
            for (url in installerUrls) {
                try {
                    MinecraftDownloadService.downloadFile(url, tempInstaller)
                    if (tempInstaller.exists() && tempInstaller.length() >= 10_000) {
                        break
                    }
                } catch (_: Exception) {}
            }
            if (!tempInstaller.exists() || tempInstaller.length() < 10_000) {
                return@withContext false
            }

            onProgress(0.4f, "Установка NeoForge в фоновом режиме...")
            // Create an empty launcher_profiles.json for the installer if it is missing
            val profilesJson = File(MinecraftDownloadService.dataDir, "launcher_profiles.json")
            if (!profilesJson.exists()) {
                profilesJson.writeText("{\"profiles\":{}}")
            }

            // Prefer the sibling java.exe over javaw.exe; if the chosen executable
            // does not exist, use the java of the current runtime.
            val isWindowsInstaller = System.getProperty("os.name").contains("win", ignoreCase = true)
            val consoleJava = if (javaExe.name.equals("javaw.exe", ignoreCase = true)) {
                val candidate = File(javaExe.parentFile, "java.exe")
                if (candidate.exists()) candidate else javaExe
            } else javaExe
            val resolvedJava = if (consoleJava.exists()) consoleJava else File(System.getProperty("java.home"), if (isWindowsInstaller) "bin/java.exe" else "bin/java")

            // Last 40 non-blank lines of installer output
            val outputTail = mutableListOf<String>()
            fun runInstaller(extraArgs: List<String>): Int {
                outputTail.clear()
                val args = mutableListOf(
                    resolvedJava.absolutePath, "-jar", tempInstaller.absolutePath,
                    "--install-client", MinecraftDownloadService.dataDir.absolutePath
                )
                args.addAll(extraArgs)
                val proc = ProcessBuilder(args).apply {
                    directory(MinecraftDownloadService.dataDir)
                    redirectErrorStream(true)
                }.start()
                var lines = 0
                // Read on its own thread, so that a stalled installer still meets the timeout
                val drain = kotlin.concurrent.thread(isDaemon = true) {
                    proc.inputStream.bufferedReader().use { r ->
                        var line = r.readLine()
                        while (line != null) {
                            lines++
                            if (line.isNotBlank()) {
                                outputTail.add(line)
                                if (outputTail.size > 40) outputTail.removeAt(0)
                            }
                            onProgress((0.4f + (lines.coerceAtMost(120) / 120f) * 0.5f).coerceAtMost(0.9f), "Установка NeoForge ($lines)...")
                            line = r.readLine()
                        }
                    }
                }
                if (!proc.waitFor(5, java.util.concurrent.TimeUnit.MINUTES)) {
                    proc.destroyForcibly(); return -1
                }
                drain.join()
                return proc.exitValue()
            }

            // Attempt 1: installer defaults
            var exitCode = runInstaller(emptyList())
            // Attempt 2: retry through the BMCLAPI mirror
            if (exitCode != 0) {
                onProgress(0.45f, "Повтор установки NeoForge через зеркало...")
                exitCode = runInstaller(listOf("--mirror", "https://bmclapi2.bangbang93.com/maven/"))
            }
            tempInstaller.delete()

            if (exitCode != 0) {
                // Persist the captured log tail so the cause of the failure stays visible.
                try {
                    File(MinecraftDownloadService.dataDir, "neoforge-install-error.log").writeText(
                        "exitCode=$exitCode\njava=${resolvedJava.absolutePath}\n" + outputTail.joinToString("\n")
                    )
                } catch (_: Exception) {}
                return@withContext false
            }

            // Locate the newly installed version dir: the exact neoforge-<selectedVer> dir,
            // otherwise any neoforge dir but the standard one that contains the selected or the game version.
            val exactDir = File(MinecraftDownloadService.versionsDir, "neoforge-$selectedVer")
            val vDirs = MinecraftDownloadService.versionsDir.listFiles() ?: emptyArray()
            val neoForgeVDir: File? = when {
                exactDir.isDirectory && File(exactDir, exactDir.name + ".json").exists() -> exactDir
                else -> vDirs.firstOrNull { d ->
                    d.isDirectory && d.name.contains("neoforge", true) && d.name != "neoforge-$gameVersion" &&
                        (d.name.contains(selectedVer) || d.name.contains(gameVersion)) &&
                        File(d, d.name + ".json").exists()
                }
            }
            if (neoForgeVDir != null && File(neoForgeVDir, neoForgeVDir.name + ".json").exists()) {
                // Copy the profile json to the standard neoforge-<gameVersion> folder.
                val targetStandardDir = File(MinecraftDownloadService.versionsDir, "neoforge-$gameVersion")
                if (neoForgeVDir.absolutePath != targetStandardDir.absolutePath) {
                    targetStandardDir.mkdirs()
                    File(neoForgeVDir, neoForgeVDir.name + ".json")
                        .copyTo(File(targetStandardDir, "neoforge-$gameVersion.json"), overwrite = true)
                }
                return@withContext true
            }

            false
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
}
