/*
 * Packs a game instance into a zip archive and unpacks such an archive back into an instance.
 * Export writes a JSON manifest that lists the projects installed through Modrinth, an optional
 * cover image, and an overrides tree of local files. Inspection reads the manifest and cover for a
 * preview and changes nothing. Import copies the cover and overrides into the instance directory,
 * then downloads each listed project from Modrinth. Imports run on a shared IO coroutine scope,
 * and importingStatus, keyed by instance id, both reports progress text and blocks a second import
 * of the same instance until the first one finishes.
 */
package com.pririno.service

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.loadImageBitmap
import com.pririno.model.Instance
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

object McpackService {

    /**
     * ignoreUnknownKeys lets manifests that carry extra fields still decode; prettyPrint only
     * changes how the exported manifest text looks.
     */
    private val json = Json { ignoreUnknownKeys = true; prettyPrint = true }
    /**
     * Nothing here cancels this scope, so a started import keeps running independently of the
     * caller's lifetime.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    /** instanceId → текст статуса установки */
    val importingStatus = mutableStateMapOf<String, String>()

    /**
     * The presence of a key marks an import in progress, whatever its text; startImportMcpack adds
     * the key before launching and removes it in its finally block.
     */
    fun isImporting(instanceId: String): Boolean = importingStatus.containsKey(instanceId)

    // ── Экспорт ───────────────────────────────────────────────────────────────

    fun exportMcpack(instance: Instance, outputFile: File): Result<File> {
        // Any I/O or serialization error is returned as Result.failure instead of being thrown.
        return runCatching {
            val instDir = File(ConfigService.instancesDir, instance.id)

            // These projects go into the manifest as-is, so import downloads them again instead of
            // copying their files.
            val installed = ModrinthService.getInstalledProjects(instance).values.toList()

            // Имена файлов, установленных через Modrinth, — в overrides они не входят
            // (кроме config).
            val trackedFilenames = installed.map { it.filename }.toSet()

            // Обложка: instance.iconPath (может быть внешним или внутренним путём)
            val coverSourceFile: File? = instance.iconPath?.let { path ->
                val f = File(path)
                // An absolute path to an existing file is used directly; anything else is resolved
                // through ResourceService, and a missing result leaves the cover null.
                if (f.isAbsolute && f.exists() && f.isFile) f
                else ResourceService.getFile(path).takeIf { it.exists() && it.isFile }
            }
            // The entry name keeps the source extension in lowercase, so "Icon.JPG" becomes
            // "cover.jpg", and a file with no extension gets "cover.png".
            val coverEntryName = coverSourceFile?.let { "cover.${it.extension.ifBlank { "png" }.lowercase()}" }
            // Внутренние пути ResourceService тоже сохраняем отдельно
            val coverPath = instance.iconPath?.takeIf { !File(it).isAbsolute }

            val manifest = McpackManifest(
                name = instance.name,
                gameVersion = instance.gameVersion,
                loader = instance.loader.name,
                loaderVersion = instance.loaderVersion,
                coverPath = coverPath,
                coverEntryName = coverEntryName,
                projects = installed
            )

            // parentFile is null for a bare filename, and then no directory is created.
            outputFile.parentFile?.mkdirs()
            ZipOutputStream(FileOutputStream(outputFile)).use { zos ->
                // 1. Manifest
                zos.putNextEntry(ZipEntry("mcpack_manifest.json"))
                // Inspect and import find this entry with getEntry by name, so its position inside
                // the zip does not matter to them.
                zos.write(json.encodeToString(McpackManifest.serializer(), manifest).toByteArray(Charsets.UTF_8))
                zos.closeEntry()

                // 2. Обложка (cover.*)
                if (coverSourceFile != null && coverEntryName != null) {
                    zos.putNextEntry(ZipEntry(coverEntryName))
                    coverSourceFile.inputStream().use { it.copyTo(zos) }
                    zos.closeEntry()
                }

                // 3. Overrides — config, mods (которых нет на Modrinth), resourcepacks, shaderpacks
                val overrideSubdirs = listOf("config", "mods", "resourcepacks", "shaderpacks")
                for (sub in overrideSubdirs) {
                    val subDir = File(instDir, sub)
                    // A subfolder that is missing or is not a directory is skipped silently.
                    if (!subDir.exists() || !subDir.isDirectory) continue
                    // walkTopDown recurses, so nested files keep their subpaths under overrides/.
                    subDir.walkTopDown().filter { it.isFile }.forEach { file ->
                        // Файлы, установленные через Modrinth, пропускаем
                        // (при импорте они заново скачиваются с Modrinth).
                        // Но config добавляется всегда.
                        if (sub != "config" && trackedFilenames.contains(file.name)) return@forEach

                        // The path is relative to the instance root and uses forward slashes, so
                        // mods/extra/a.jar becomes overrides/mods/extra/a.jar on any platform.
                        // Matching uses the file name only, so a local file that shares a name
                        // with a tracked project is also left out of the overrides.
                        val rel = file.relativeTo(instDir).invariantSeparatorsPath
                        zos.putNextEntry(ZipEntry("overrides/$rel"))
                        file.inputStream().use { it.copyTo(zos) }
                        zos.closeEntry()
                    }
                }
            }

            outputFile
        }
    }

    // ── Просмотр ──────────────────────────────────────────────────────────────

    /** Читает и возвращает обложку и манифест архива */
    fun inspectMcpack(mcpackFile: File): McpackPreview {
        // Both stay null if the zip cannot be opened or parsed, because the outer catch swallows
        // every exception raised while reading.
        var manifest: McpackManifest? = null
        var coverBitmap: ImageBitmap? = null

        try {
            // The cover is looked up by the manifest's coverEntryName first, then by the fixed
            // names cover.png, cover.jpg, cover.jpeg and cover.webp in that order.
            ZipFile(mcpackFile).use { zip ->
                // Manifest
                zip.getEntry("mcpack_manifest.json")?.let { entry ->
                    manifest = json.decodeFromString(McpackManifest.serializer(),
                        zip.getInputStream(entry).bufferedReader(Charsets.UTF_8).readText())
                }

                // Обложка
                val coverEntry = manifest?.coverEntryName?.let { zip.getEntry(it) }
                    ?: listOf("cover.png", "cover.jpg", "cover.jpeg", "cover.webp")
                        .firstNotNullOfOrNull { zip.getEntry(it) }

                if (coverEntry != null) {
                    // An image that cannot be decoded gives a null cover but keeps the manifest
                    // that was already parsed.
                    coverBitmap = try { zip.getInputStream(coverEntry).use { loadImageBitmap(it) } }
                    catch (_: Exception) { null }
                } else {
                    // Если coverPath — внутренний путь, загружаем
                    val p = manifest?.coverPath
                    // The resource path is only tried when the archive has no cover entry.
                    if (!p.isNullOrBlank()) coverBitmap = ResourceService.loadBitmap(p)
                }
            }
        } catch (_: Exception) {}

        return McpackPreview(
            file = mcpackFile,
            manifest = manifest,
            coverBitmap = coverBitmap
        )
    }

    // ── Установка ─────────────────────────────────────────────────────────────

    fun startImportMcpack(
        instance: Instance,
        mcpackFile: File,
        onFinished: (Exception?) -> Unit = {}
    ) {
        // A second call for an instance that is already importing returns at once and never calls
        // onFinished.
        if (isImporting(instance.id)) return
        // The status is set synchronously, so isImporting is already true before the coroutine
        // starts.
        importingStatus[instance.id] = "Чтение архива..."

        scope.launch {
            var failure: Exception? = null
            try {
                // mkdirs makes sure the instance directory exists, even for a fresh instance.
                val instDir = File(ConfigService.instancesDir, instance.id).also { it.mkdirs() }

                var manifest: McpackManifest? = null

                // Inside the zip the steps run in this order: manifest, cover, config update,
                // overrides. Modrinth downloads start only after the zip is closed.
                ZipFile(mcpackFile).use { zip ->
                    // ── Manifest ──
                    zip.getEntry("mcpack_manifest.json")?.let { entry ->
                        manifest = json.decodeFromString(McpackManifest.serializer(),
                            zip.getInputStream(entry).bufferedReader(Charsets.UTF_8).readText())
                    }

                    // ── Обложка ──
                    val coverEntry = manifest?.coverEntryName?.let { zip.getEntry(it) }
                        ?: listOf("cover.png", "cover.jpg", "cover.jpeg", "cover.webp")
                            .firstNotNullOfOrNull { zip.getEntry(it) }

                    // The cover is copied into dataDir/covers as mcpack_<id>_<millis>.<ext>, so
                    // repeated imports create new files and do not overwrite earlier ones.
                    val importedCoverPath: String? = if (coverEntry != null) {
                        val ext = File(coverEntry.name).extension.ifBlank { "png" }
                        val coversDir = File(ConfigService.dataDir, "covers").also { it.mkdirs() }
                        val destCover = File(coversDir, "mcpack_${instance.id}_${System.currentTimeMillis()}.$ext")
                        zip.getInputStream(coverEntry).use { inp ->
                            destCover.outputStream().use { out -> inp.copyTo(out) }
                        }
                        destCover.absolutePath
                    } else {
                        // When there is no cover entry, the manifest's internal resource path is
                        // reused unchanged.
                        manifest?.coverPath
                    }

                    // Сразу сохраняем обложку
                    if (!importedCoverPath.isNullOrBlank()) {
                        // Only the config entry whose id matches gets the new iconPath; if no
                        // entry matches, the saved list keeps the same contents.
                        val cfg = ConfigService.config
                        val updated = cfg.instances.map {
                            if (it.id == instance.id) it.copy(iconPath = importedCoverPath) else it
                        }
                        ConfigService.save(cfg.copy(instances = updated))
                    }

                    // ── Overrides ──
                    zip.entries().asSequence()
                        .filter { !it.isDirectory && it.name.startsWith("overrides/") }
                        .forEach { entry ->
                            val rel = entry.name.removePrefix("overrides/")
                            // Безопасность: защита от path traversal
                            if (rel.isBlank() || rel.contains("..")) return@forEach
                            // An override replaces any existing file at the same relative path in
                            // the instance.
                            val outFile = File(instDir, rel)
                            outFile.parentFile?.mkdirs()
                            zip.getInputStream(entry).use { inp ->
                                outFile.outputStream().use { out -> inp.copyTo(out) }
                            }
                        }
                }

                // ── Скачивание и установка проектов Modrinth ──
                val projects = manifest?.projects ?: emptyList()
                // Each project is handled in its own try, so one missing or failing download does
                // not stop the rest and does not set failure.
                projects.forEachIndexed { index, entry ->
                    importingStatus[instance.id] =
                        "Загрузка (${index + 1}/${projects.size}): ${entry.title}"
                    try {
                        // The exact version id is tried first, then getCompatibleVersion for the
                        // instance's game version; if both give null, the project is skipped with
                        // no error.
                        val version = ModrinthService.getVersion(entry.versionId)
                            ?: ModrinthService.getCompatibleVersion(entry.projectId, instance.gameVersion, null)

                        if (version != null) {
                            // description is left blank because the manifest entries do not carry
                            // one.
                            val hit = ModrinthHit(
                                project_id = entry.projectId,
                                project_type = entry.projectType,
                                slug = entry.slug,
                                author = entry.author,
                                title = entry.title,
                                description = "",
                                icon_url = entry.iconUrl
                            )
                            ModrinthService.installSpecificVersion(hit, version, instance)
                        }
                    } catch (_: Exception) {}
                }
            } catch (e: Exception) {
                // Only errors outside the per-project handling land here, for example an
                // unreadable zip, a malformed manifest or a failed file copy.
                failure = e
            } finally {
                // This always runs; when the archive or manifest cannot be read, onFinished gets
                // the error. The status is removed before onFinished, so isImporting is already
                // false inside the callback.
                importingStatus.remove(instance.id)
                // The callback runs on the Main dispatcher, so it can update UI state directly.
                withContext(Dispatchers.Main) { onFinished(failure) }
            }
        }
    }
}
