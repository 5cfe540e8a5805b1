/*
 * Runs one modpack installation at a time on an IO coroutine and publishes its progress as Compose
 * state for the UI. startModpackInstall records the project in installingModpacks, creates
 * activeSession and launches runModpackInstall. cancelActiveInstall sets cancelRequested, cancels
 * that job and waits for it to finish, then rollbackInstall deletes the temp file and the partly
 * built instance and clears the state. The extraction and download helpers poll cancelRequested
 * between entries and buffers and throw CancellationException, so a pending cancel stops them
 * promptly.
 */
package com.pririno.service

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.pririno.model.Instance
import com.pririno.model.ModLoader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.concurrent.CancellationException
import java.util.zip.ZipFile

object ModpackService {

    /**
     * ignoreUnknownKeys lets responses with extra fields parse, and coerceInputValues lets a null
     * or unknown enum value fall back to the property's default.
     */
    internal val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }
    /**
     * The scope is never cancelled as a whole, so each install job outlives the screen that
     * started it and is stopped only through its own Job.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * Maps project id to the current status text, and an entry's presence is what isInstalling
     * checks.
     */
    val installingModpacks = mutableStateMapOf<String, String>()

    /**
     * A non-null session blocks any new install in startModpackInstall.
     */
    var activeSession by mutableStateOf<ModpackInstallSession?>(null)
        internal set

    var completedNotificationTitle by mutableStateOf<String?>(null)

    /**
     * The job, instance id and temp file are read by cancelActiveInstall to know what to stop and
     * roll back.
     */
    private var currentJob: Job? = null
    internal var currentInstanceId: String? = null
    internal var currentTmpFile: File? = null

    /**
     * Volatile because the flag is set from the caller's thread and read by loops running on IO
     * threads.
     */
    @Volatile
    internal var cancelRequested = false

    fun isInstalling(projectId: String): Boolean = installingModpacks.containsKey(projectId)

    // ── Старт ────────────────────────────────────────────────────────────────

    fun startModpackInstall(
        hit: ModrinthHit,
        version: ModrinthVersion? = null,
        onNavigateToInstances: () -> Unit = {},
        onNavigateToHome: () -> Unit = {}
    ) {
        // One install at a time: a second request, or a repeat for the same project, is ignored.
        if (activeSession != null || isInstalling(hit.project_id)) return
        // Clears any flag left over from a previous cancel, otherwise the new job would stop at
        // its first check.
        cancelRequested = false
        installingModpacks[hit.project_id] = "Подготовка..."
        activeSession = ModpackInstallSession(
            projectId = hit.project_id,
            title = hit.title,
            iconUrl = hit.icon_url,
            stage = ModpackInstallStage.PREPARING,
            statusText = "Подготовка..."
        )
        onNavigateToInstances()
        // The job is kept so cancelActiveInstall can cancel it and then join it before rolling
        // back.
        currentJob = scope.launch {
            runModpackInstall(hit, version, onNavigateToHome)
        }
    }

    /** A modpack always becomes a new instance, so the active one is not used. */
    fun installModpack(hit: ModrinthHit, instance: Instance?) = startModpackInstall(hit)

    fun cancelActiveInstall() {
        val session = activeSession ?: return
        // A second cancel while cancelling is a no-op, and a cancel during completion is refused
        // so a finished instance is not deleted.
        if (session.stage == ModpackInstallStage.CANCELLING || session.stage == ModpackInstallStage.COMPLETING) return

        // При ошибке сессия просто сбрасывается
        if (session.error != null) {
            activeSession = null
            installingModpacks.remove(session.projectId)
            return
        }

        cancelRequested = true
        activeSession = session.copy(
            stage = ModpackInstallStage.CANCELLING,
            statusText = "Отмена..."
        )
        // The fields are copied first because the rollback runs later in another coroutine, by
        // which point the fields may have changed.
        val job = currentJob
        val instId = currentInstanceId
        val tmp = currentTmpFile
        val pid = session.projectId
        job?.cancel()
        scope.launch {
            // Joining first ensures the install coroutine has stopped writing files before they
            // are deleted.
            job?.join()
            rollbackInstall(instId, tmp, pid)
        }
    }

    /**
     * Each deletion is wrapped on its own, so a failure to delete the temp file or the directory
     * still lets the session and status be cleared.
     */
    internal suspend fun rollbackInstall(instanceId: String?, tmpFile: File?, projectId: String) {
        try {
            tmpFile?.takeIf { it.exists() }?.delete()
        } catch (_: Exception) {
        }
        instanceId?.let {
            // The instance list is UI state, so it is changed on the Main dispatcher.
            withContext(Dispatchers.Main) { removeInstanceIfPresent(it) }
            try {
                File(ConfigService.instancesDir, it).takeIf { dir -> dir.exists() }?.deleteRecursively()
            } catch (_: Exception) {
            }
            McpackService.importingStatus.remove(it)
        }
        withContext(Dispatchers.Main) {
            installingModpacks.remove(projectId)
            activeSession = null
        }
    }

    internal suspend fun updateSession(transform: (ModpackInstallSession) -> ModpackInstallSession) {
        // If a rollback has already cleared the session, or a cancel is pending, later progress
        // updates are dropped instead of bringing it back.
        withContext(Dispatchers.Main) { updateModpackSession(transform) }
    }

    // ── Вспомогательные ──────────────────────────────────────────────────────

    internal fun resolveLoader(deps: Map<String, String>, versionLoaders: List<String>): Pair<ModLoader, String?> {
        val lowerLoaders = versionLoaders.map { it.lowercase() }
        return when {
            deps["neoforge"]        != null -> ModLoader.NEOFORGE to deps["neoforge"]
            deps["forge"]           != null -> ModLoader.FORGE    to deps["forge"]
            deps["fabric-loader"]   != null -> ModLoader.FABRIC   to deps["fabric-loader"]
            "quilt-loader" in deps          -> ModLoader.FABRIC   to null
            lowerLoaders.contains("neoforge")                      -> ModLoader.NEOFORGE to null
            lowerLoaders.contains("forge")                         -> ModLoader.FORGE    to null
            lowerLoaders.contains("fabric") ||
                    lowerLoaders.contains("quilt")                 -> ModLoader.FABRIC   to null
            else -> ModLoader.VANILLA to null
        }
    }

    /**
     * Picks the first free numbered suffix: with "Pack" and "Pack (2)" already taken, "Pack"
     * becomes "Pack (3)".
     */
    internal fun uniqueInstanceName(base: String): String {
        val names = ConfigService.config.instances.map { it.name }.toSet()
        if (base !in names) return base
        var i = 2
        while ("$base ($i)" in names) i++
        return "$base ($i)"
    }

    /**
     * Returns a forward-slash path, or null if it is blank or has ".." or empty segments. For
     * example, "\\mods\\a.jar" gives "mods/a.jar", while "mods//a.jar" and "../a.jar" give null.
     */
    internal fun sanitizeRelativePath(path: String): String? {
        val normalized = path.replace('\\', '/').trimStart('/')
        if (normalized.isBlank()) return null
        if (normalized.split('/').any { it == ".." || it.isBlank() }) return null
        return normalized
    }

    /**
     * Copies every file entry under prefix into instDir with the prefix stripped, checking for
     * cancellation before each entry.
     */
    internal fun extractPrefix(zip: ZipFile, prefix: String, instDir: File, instCanonical: String) {
        val entries = zip.entries()
        while (entries.hasMoreElements()) {
            if (cancelRequested) throw CancellationException("Cancelled")
            val entry = entries.nextElement()
            if (entry.isDirectory || !entry.name.startsWith(prefix)) continue
            val rel = sanitizeRelativePath(entry.name.removePrefix(prefix)) ?: continue
            val out = File(instDir, rel)
            // Файлы вне каталога сборки пропускаются
            if (!out.canonicalPath.startsWith(instCanonical)) continue
            out.parentFile?.mkdirs()
            zip.getInputStream(entry).use { inp -> out.outputStream().use { inp.copyTo(it) } }
        }
    }

    /**
     * The extension is guessed from the URL path without its query; for example
     * ".../icon.JPEG?s=1" gives jpg, and an unrecognised ending falls back to png.
     */
    internal fun downloadIconIfSupported(iconUrl: String?, instDir: File): String? {
        if (iconUrl.isNullOrBlank()) return null
        val clean = iconUrl.substringBefore('?').lowercase()
        val ext = when {
            clean.endsWith(".png")                     -> "png"
            clean.endsWith(".jpg") || clean.endsWith(".jpeg") -> "jpg"
            clean.endsWith(".webp")                    -> "webp"
            else                                       -> "png"
        }
        val dest = File(instDir, "modpack_icon.$ext")
        return try {
            downloadToFile(iconUrl, dest)
            // An empty or missing download counts as no icon, so null is returned and the instance
            // keeps no icon path.
            if (dest.exists() && dest.length() > 0) dest.absolutePath else null
        } catch (_: Exception) {
            if (dest.exists()) dest.delete()
            null
        }
    }

    /**
     * Downloads one .mrpack file entry from one URL. Throws when it fails, so the caller can try
     * the next URL; an entry whose path leaves the instance directory is skipped.
     */
    internal fun downloadMrpackEntryToFile(url: String, relPath: String, instDir: File, instCanonical: String, hashes: Map<String, String>) {
        // A path that fails sanitising is skipped silently rather than thrown, so it does not make
        // the caller try other URLs.
        val safeRel = sanitizeRelativePath(relPath) ?: return
        val targetFile = File(instDir, safeRel)
        if (!targetFile.canonicalPath.startsWith(instCanonical)) return
        targetFile.parentFile?.mkdirs()
        if (!downloadWithRetries(url, targetFile, hashes)) throw IOException("Не удалось скачать $relPath")
    }

    // ── Загрузка с ретраями ──────────────────────────────────────────────────

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    internal fun downloadWithRetries(url: String, targetFile: File, hashes: Map<String, String>): Boolean {
        val sha1   = hashes["sha1"]?.lowercase()
        val sha512 = hashes["sha512"]?.lowercase()

        if (targetFile.exists() && targetFile.length() > 0 && verifyHash(targetFile, sha1, sha512))
            return true

        val partFile = File(targetFile.parentFile, targetFile.name + ".part")
        // The target is replaced only after the hash check, so a failed attempt never overwrites a
        // good file.
        repeat(2) {
            if (cancelRequested) throw CancellationException("Cancelled")
            try {
                if (partFile.exists()) partFile.delete()
                downloadToFile(url, partFile)
                if (!verifyHash(partFile, sha1, sha512)) error("Хэш файла не совпал")
                Files.move(
                    partFile.toPath(), targetFile.toPath(),
                    StandardCopyOption.REPLACE_EXISTING
                )
                return true
            } catch (e: CancellationException) {
                if (partFile.exists()) partFile.delete()
                throw e
            } catch (_: Exception) {
                if (partFile.exists()) partFile.delete()
            }
        }
        return false
    }

    /**
     * Any non-2xx status, or a body shorter or longer than the announced length, ends in an
     * exception thrown by error.
     */
    internal fun downloadToFile(url: String, destFile: File) {
        val conn = (URI(url).toURL().openConnection() as HttpURLConnection).apply {
            setRequestProperty("User-Agent", "MeLauncher/1.2 (ModrinthClient)")
            connectTimeout = 15_000
            readTimeout    = 60_000
            instanceFollowRedirects = true
        }
        if (conn.responseCode !in 200..299)
            error("HTTP ${conn.responseCode}: $url")

        val expectedLen = conn.contentLengthLong
        conn.inputStream.use { inp ->
            destFile.outputStream().use { out ->
                val buf = ByteArray(16 * 1024)
                var n: Int
                while (inp.read(buf).also { n = it } >= 0) {
                    // Checked once per 16 KiB read, so a cancel stops a large download mid-stream.
                    if (cancelRequested) { conn.disconnect(); throw CancellationException("Cancelled") }
                    if (n > 0) out.write(buf, 0, n)
                }
            }
        }
        // contentLengthLong is -1 when the server gives no length, and then the size check is
        // skipped.
        if (expectedLen > 0 && destFile.length() != expectedLen)
            error("Неполная загрузка (${destFile.length()} из $expectedLen)")
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    private fun verifyHash(file: File, sha1: String?, sha512: String?): Boolean = when {
        !sha1.isNullOrBlank()   -> computeHash(file, "SHA-1").equals(sha1,   ignoreCase = true)
        !sha512.isNullOrBlank() -> computeHash(file, "SHA-512").equals(sha512, ignoreCase = true)
        else                    -> file.length() > 0
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    private fun computeHash(file: File, algorithm: String): String {
        val md = MessageDigest.getInstance(algorithm)
        file.inputStream().use { inp ->
            val buf = ByteArray(8 * 1024)
            var n: Int
            while (inp.read(buf).also { n = it } >= 0) if (n > 0) md.update(buf, 0, n)
        }
        // Each byte becomes two lowercase hex digits, so SHA-1 gives 40 characters and SHA-512
        // gives 128.
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
