/*
 * Checks a remote JSON manifest for a newer launcher version and hands installation to a separate
 * JVM started in `--self-update` mode. `checkForUpdates` tries the mirrors in order on the IO
 * dispatcher, parses the manifest, compares versions with `isNewerVersion` and publishes the
 * outcome into Compose state on the Main dispatcher. `installUpdate` and `launchSelfUpdate` copy
 * the running JAR (plus `lib/` for a thin JAR) to a temp folder, start the copy with positional
 * arguments, then halt this process. Those arguments are read from the manifest that a successful
 * check stored in `availableUpdate`; without it, the optional arguments are sent as "-".
 * `cleanupTempFiles` removes leftover files on a delayed background thread.
 */
package com.pririno.service

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.pririno.util.AppInfo
import java.io.File
import javax.swing.JOptionPane
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

object SelfUpdateService {

    /**
     * `ignoreUnknownKeys` lets the manifest carry fields that `UpdateManifest` does not declare,
     * and `isLenient` accepts JSON that is not strictly formatted.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /** Найденное обновление (заполняется checkForUpdates). */
    var availableUpdate by mutableStateOf<UpdateCheckResult?>(null)

    var isChecking by mutableStateOf(false)

    var dismissedVersion by mutableStateOf<String?>(null)

    /**
     * User-facing status text, written by both the update check and the launch path.
     */
    var lastCheckStatus by mutableStateOf<String?>(null)

    /**
     * Проверяет наличие новой версии лаунчера по version.json с зеркал.
     * При silent ошибки проверки не попадают в lastCheckStatus.
     */
    suspend fun checkForUpdates(silent: Boolean = false): UpdateCheckResult = withContext(Dispatchers.IO) {
        // These flags are Compose state, so they are changed on Main; the `finally` block resets
        // `isChecking` on every exit path.
        withContext(Dispatchers.Main) { isChecking = true }

        try {
            // The timestamp query parameter, together with the `Cache-Control` header, keeps
            // caches from serving a stale version.json.
            val cacheBust = System.currentTimeMillis()
            // Зеркала опрашиваются по очереди до первого успешного ответа.
            val endpoints = listOf(
                "https://launcher-updates.example/version.json?t=$cacheBust",
                "https://launcher-mirror.example/releases/latest/download/version.json?t=$cacheBust"
            )

            var rawJson: String? = null
            var lastError: Exception? = null
            // Stays 0 if no mirror produced an HTTP status, for example when every connection
            // throws.
            var lastCode = 0
            for (ep in endpoints) {
                try {
                    val conn = java.net.URI(ep).toURL().openConnection() as java.net.HttpURLConnection
                    conn.connectTimeout = 8000
                    conn.readTimeout = 8000
                    conn.instanceFollowRedirects = true
                    conn.setRequestProperty("Cache-Control", "no-cache")
                    conn.setRequestProperty("User-Agent", "MeLauncher/${AppInfo.VERSION}")
                    // Reading `responseCode` performs the request; a non-2xx status just moves the
                    // loop on to the next mirror.
                    lastCode = conn.responseCode
                    if (lastCode in 200..299) {
                        rawJson = conn.inputStream.bufferedReader().use { it.readText() }
                        break
                    }
                } catch (e: Exception) {
                    lastError = e
                }
            }

            if (rawJson == null) {
                // The last HTTP status wins over exceptions: if the first mirror returns 404 and
                // the second throws, `lastCode` is 404 and `err` is "HTTP 404".
                val err = if (lastCode != 0) "HTTP $lastCode" else lastError?.message ?: "нет сети"
                val failed = UpdateCheckResult(false, AppInfo.VERSION,
                    "https://launcher-updates.example/downloads/MeLauncher.jar", "",
                    err)
                withContext(Dispatchers.Main) {
                    if (!silent) lastCheckStatus = "Ошибка проверки: $err"
                }
                return@withContext failed
            }

            // A malformed manifest throws here and is handled by the outer catch, which reports
            // "Не удалось проверить" instead.
            val manifest = json.decodeFromString<UpdateManifest>(rawJson)
            val available = isNewerVersion(manifest.version, AppInfo.VERSION)

            // URL для принудительного обновления через launchSelfUpdate()
            val dlUrl = manifest.downloadUrl.ifBlank { "https://launcher-updates.example/downloads/MeLauncher.jar" }
            // The whole manifest is kept so `launchSelfUpdate` can pass the core and libs URLs and
            // hashes to the updater.
            val result = UpdateCheckResult(available, manifest.version, dlUrl, manifest.changelog, manifest = manifest)
            withContext(Dispatchers.Main) {
                // Cleared when the remote version is not newer, so an earlier offer does not
                // linger.
                availableUpdate = if (available) result else null
                lastCheckStatus = if (available) {
                    "Доступна версия ${manifest.version}"
                } else {
                    "Установлена последняя версия (${AppInfo.VERSION})"
                }
            }
            result
        } catch (e: Exception) {
            val failed = UpdateCheckResult(false, AppInfo.VERSION,
                "https://launcher-updates.example/downloads/MeLauncher.jar", "", e.message)
            withContext(Dispatchers.Main) {
                if (!silent) lastCheckStatus = "Не удалось проверить: ${e.message ?: "нет сети"}"
            }
            failed
        } finally {
            withContext(Dispatchers.Main) { isChecking = false }
        }
    }

    /**
     * Reset only on failure, because a successful launch halts the process.
     */
    var isLaunchingUpdate by mutableStateOf(false)

    val isInstalling: Boolean get() = isLaunchingUpdate

    /**
     * Does nothing when no newer version was found.
     */
    fun installUpdate() {
        availableUpdate?.let { launchSelfUpdate(it.downloadUrl) }
    }

    fun dismissUpdate() {
        dismissedVersion = availableUpdate?.latestVersion
    }

    /**
     * Maps both null and blank values to "-" so the updater's positional arguments keep their
     * places.
     */
    private fun optArg(value: String?): String = value?.takeIf { it.isNotBlank() } ?: "-"

    /**
     * Копирует текущий JAR (и lib/ для тонкого JAR) во временную папку, запускает его
     * в отдельной JVM в режиме --self-update и завершает текущий процесс.
     */
    fun launchSelfUpdate(downloadUrl: String): Boolean {
        // A repeated call while a launch is in progress starts no second thread.
        if (isLaunchingUpdate) return true

        val currentJar = getCurrentJarFile() ?: run {
            lastCheckStatus = "Не найден JAR-файл лаунчера для обновления"
            return false
        }

        isLaunchingUpdate = true
        // The work runs on its own thread, so `true` means only that the launch began, not that it
        // succeeded.
        Thread({
            try {
                val updDir = File(System.getProperty("java.io.tmpdir"), "melauncher_updater")
                updDir.deleteRecursively()
                updDir.mkdirs()
                // The child JVM runs from this copy, while the original JAR path is passed to it
                // as the target argument.
                val updaterJar = File(updDir, "MeLauncher.jar")
                java.nio.file.Files.copy(
                    currentJar.toPath(),
                    updaterJar.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING
                )
                // A thin JAR resolves its dependencies through a manifest Class-Path under `lib/`,
                // so the libs JAR is copied to the same relative place beside the copied JAR.
                if (isThinJar(currentJar)) {
                    val libs = File(currentJar.parentFile, "lib/MeLauncher-libs.jar")
                    if (!libs.exists()) error("Не найден lib/MeLauncher-libs.jar")
                    val libDst = File(updDir, "lib")
                    libDst.mkdirs()
                    java.nio.file.Files.copy(
                        libs.toPath(),
                        File(libDst, "MeLauncher-libs.jar").toPath(),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING
                    )
                }

                val javaHome = System.getProperty("java.home")
                // Prefers `javaw.exe`, then `java.exe` from the current runtime; if neither
                // exists, it falls back to a bare name resolved from PATH.
                val javaBin = if (isWindows()) {
                    File(javaHome, "bin/javaw.exe").takeIf { it.exists() }
                        ?: File(javaHome, "bin/java.exe").takeIf { it.exists() }
                        ?: File("java.exe")
                } else {
                    File(javaHome, "bin/java").takeIf { it.exists() } ?: File("java")
                }

                // The installed executable is looked up only on Windows; elsewhere it is sent as
                // "-".
                val installedExe = if (isWindows()) {
                    File(currentJar.parentFile, "MeLauncher.exe").takeIf { it.exists() }
                } else {
                    null
                }
                val man = availableUpdate?.manifest
                // The Windows-specific libs URL and hash are used only when they are non-blank;
                // otherwise the generic ones are used.
                val libsUrl = if (isWindows() && !man?.libsWindowsUrl.isNullOrBlank()) man?.libsWindowsUrl else man?.libsUrl
                val libsSha = if (isWindows() && !man?.libsWindowsSha256.isNullOrBlank()) man?.libsWindowsSha256 else man?.libsSha256

                // The argument order is the updater's contract: target JAR, download URL, exe,
                // core URL, core SHA-256, libs URL, libs SHA-256.
                val cmd = mutableListOf(
                    javaBin.absolutePath,
                    "-jar", updaterJar.absolutePath,
                    "--self-update",
                    currentJar.absolutePath,
                    downloadUrl,
                    optArg(installedExe?.absolutePath),
                    optArg(man?.coreUrl),
                    optArg(man?.coreSha256),
                    optArg(libsUrl),
                    optArg(libsSha)
                )
                // All child output, stdout and stderr merged, goes to `updater.log` in the data
                // directory.
                val logFile = File(ConfigService.dataDir, "updater.log")
                ProcessBuilder(cmd)
                    .directory(currentJar.parentFile)
                    .redirectErrorStream(true)
                    .redirectOutput(logFile)
                    .start()

                try {
                    DiscordRpcService.stop()
                } catch (_: Exception) {}
                // `halt` skips shutdown hooks, which is why Discord RPC is stopped explicitly just
                // before it.
                Runtime.getRuntime().halt(0)
            } catch (e: Exception) {
                // Clearing the flag allows a retry; the error is shown both in `lastCheckStatus`
                // and in a modal dialog.
                isLaunchingUpdate = false
                val msg = "Ошибка запуска обновления: ${e.message}"
                lastCheckStatus = msg
                JOptionPane.showMessageDialog(null, msg, "MeLauncher", JOptionPane.ERROR_MESSAGE)
            }
        }, "self-update-launcher").start()
        return true
    }

    private fun isWindows(): Boolean = System.getProperty("os.name").lowercase().contains("win")

    /** Удаляет временные файлы обновления в фоне спустя несколько секунд. */
    fun cleanupTempFiles() {
        Thread {
            // The delay gives the updater time to finish before its files are removed.
            try { Thread.sleep(8000) } catch (_: InterruptedException) {}
            try {
                val tmpDir = File(System.getProperty("java.io.tmpdir"))
                // Removes the `melauncher_updater.jar` file, the `melauncher_updater` directory
                // that `launchSelfUpdate` creates, and `.tmp` files beside the current JAR and its
                // libs JAR.
                File(tmpDir, "melauncher_updater.jar").delete()
                File(tmpDir, "melauncher_updater").deleteRecursively()
                getCurrentJarFile()?.let { jar ->
                    File(jar.parentFile, "${jar.name}.tmp").delete()
                    File(jar.parentFile, "lib/MeLauncher-libs.jar.tmp").delete()
                }
            } catch (_: Exception) {}
        }.apply {
            // As a daemon, this thread does not keep the JVM alive while it sleeps.
            isDaemon = true
            name = "update-cleanup"
            start()
        }
    }

    /** Находит текущий JAR лаунчера (нужен для замены при обновлении). */
    fun getCurrentJarFile(): File? {
        // Способ 1: через protectionDomain (если запущено из JAR — даёт путь к самому JAR).
        // Если запущено из .class файлов — location это директория classes/, пропускаем.
        try {
            val src = SelfUpdateService::class.java.protectionDomain.codeSource?.location
            val loc = src?.toURI()?.let { File(it) }
            if (loc != null && loc.isFile && loc.name.endsWith(".jar", ignoreCase = true)) return loc
        } catch (_: Exception) {}

        // Способ 2 (fallback): производственный JAR в user.dir или build/libs
        val cwd = File(System.getProperty("user.dir"))
        // Used when the code source is not a JAR file, for example when running from a classes
        // directory.
        val candidates = listOf(
            File(cwd, "MeLauncher.jar"),
            File(cwd, "build/libs/MeLauncher-1.0.0.jar")
        )
        return candidates.firstOrNull { it.exists() && it.isFile }
    }

    /**
     * A JAR counts as thin when its manifest Class-Path mentions "lib/"; an unreadable JAR or a
     * missing manifest counts as not thin.
     */
    private fun isThinJar(jar: File): Boolean {
        return try {
            java.util.jar.JarFile(jar).use { jf ->
                val cp = jf.manifest?.mainAttributes?.getValue("Class-Path")
                cp != null && cp.contains("lib/")
            }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Семантическое сравнение версий XX.YY.ZZ с необязательным суффиксом _pN.
     * Покомпонентно числа, не строки: "1.2.10" > "1.2.9".
     */
    fun isNewerVersion(remote: String, current: String): Boolean {
        // Base components are compared numerically, then the `_p` components; missing components
        // count as 0. For example, "v1.2.10_p2" vs "1.2.9" is true at index 2, while "1.2" vs
        // "1.2.0" is false.
        val (rBase, rPatch) = parseParts(remote)
        val (cBase, cPatch) = parseParts(current)
        val maxBase = maxOf(rBase.size, cBase.size)
        for (i in 0 until maxBase) {
            val r = rBase.getOrElse(i) { 0 }
            val c = cBase.getOrElse(i) { 0 }
            when { r > c -> return true; r < c -> return false }
        }
        val maxPatch = maxOf(rPatch.size, cPatch.size)
        for (i in 0 until maxPatch) {
            val r = rPatch.getOrElse(i) { 0 }
            val c = cPatch.getOrElse(i) { 0 }
            when { r > c -> return true; r < c -> return false }
        }
        return false
    }

    /**
     * Trims the string, strips a leading "v" and splits on the first "_p"; non-numeric pieces
     * become 0, so "1.3-beta" parses to base [1, 0] with no patch.
     */
    private fun parseParts(ver: String): Pair<List<Int>, List<Int>> {
        val clean = ver.trim().removePrefix("v")
        val parts = clean.split("_p", limit = 2)
        val base = parts[0].split(".").map { it.toIntOrNull() ?: 0 }
        val patch = if (parts.size > 1) parts[1].split(".").map { it.toIntOrNull() ?: 0 } else emptyList()
        return base to patch
    }
}
