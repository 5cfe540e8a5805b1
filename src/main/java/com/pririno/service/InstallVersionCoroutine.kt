package com.pririno.service

import com.pririno.model.Instance
import com.pririno.model.ModLoader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.zip.ZipFile

/**
 * Both paths are made canonical, so "..", symlinks and absolute names are resolved before the
 * prefix test. A path that resolves to the directory itself is rejected too.
 */
private fun isInsideDir(dir: File, file: File): Boolean {
    val base = dir.canonicalFile.toPath()
    val path = file.canonicalFile.toPath()
    return path != base && path.startsWith(base)
}

internal suspend fun ModrinthService.internalInstallVersion(
    hit: ModrinthHit,
    version: ModrinthVersion,
    instance: Instance,
    visitedProjects: MutableSet<String>
): Result<String> = withContext(Dispatchers.IO) {
    // Only the project the user asked for has nothing but itself in the shared set
    val isMainProject = visitedProjects.size == 1
    // 1. Ставим зависимости
    try {
        installDependencies(version, instance, visitedProjects)
    } catch (e: Exception) {
        // If a dependency fails, the main file is never downloaded.
        return@withContext Result.failure(e)
    }

    try {
        // 2. Скачиваем сам файл мода
        val fileToDownload = version.files.firstOrNull { it.primary } ?: version.files.firstOrNull()
            ?: return@withContext Result.failure(Exception("Файл для загрузки не найден"))

        // Any project type other than these two goes into "mods".
        val subDirName = when (hit.project_type) {
            "resourcepack" -> "resourcepacks"
            "shader" -> "shaderpacks"
            else -> "mods"
        }
        
        val targetDir = File(ConfigService.instancesDir, "${instance.id}/$subDirName")
        targetDir.mkdirs()

        val targetFile = File(targetDir, fileToDownload.filename)
        val tempFile = File(targetDir, "${fileToDownload.filename}.part")
        // Both names are checked before anything is written, so a filename that resolves outside
        // targetDir fails without touching disk.
        if (!isInsideDir(targetDir, targetFile) || !isInsideDir(targetDir, tempFile)) {
            return@withContext Result.failure(Exception("Недопустимое имя файла: ${fileToDownload.filename}"))
        }

        try {
            var downloadedSuccessfully = false
            var lastError: Exception? = null

            // Повторные попытки (до 3 раз)
            for (attempt in 0 until 3) {
                if (downloadedSuccessfully) break
                try {
                    // Each attempt starts from an empty ".part" file, never one left by the
                    // previous try.
                    if (tempFile.exists()) tempFile.delete()
                    
                    val conn = URI(fileToDownload.url).toURL().openConnection() as HttpURLConnection
                    conn.setRequestProperty("User-Agent", "MeLauncher/1.0 (ModrinthClient)")
                    conn.connectTimeout = 10000 // 10 секунд на коннект
                    conn.readTimeout = 60000 // 60 секунд на чтение пакетов
                    conn.instanceFollowRedirects = true
                    
                    if (conn.responseCode !in 200..299) {
                        throw IllegalStateException("Ошибка сервера: ${conn.responseCode}")
                    }

                    val expectedLen = conn.contentLengthLong
                    
                    conn.inputStream.use { input ->
                        FileOutputStream(tempFile).use { output ->
                            input.copyTo(output)
                        }
                    }

                    // Проверка размера, если он известен
                    if (expectedLen > 0 && tempFile.length() != expectedLen) {
                        throw IllegalStateException("Файл скачан не полностью (${tempFile.length()} из $expectedLen байт)")
                    }

                    // Проверка целостности архивов
                    if (fileToDownload.filename.endsWith(".jar", ignoreCase = true) || fileToDownload.filename.endsWith(".zip", ignoreCase = true)) {
                        // ZipFile throws on a truncated or corrupt archive. That is caught below
                        // and the download is retried.
                        ZipFile(tempFile).use { zip ->
                            if (zip.size() == 0) throw IllegalStateException("Пустой архив")
                        }
                    }

                    // Переименовываем с заменой
                    Files.move(tempFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
                    downloadedSuccessfully = true
                } catch (e: Exception) {
                    lastError = e
                    if (tempFile.exists()) tempFile.delete()
                }
            }

            if (!downloadedSuccessfully) {
                // Only the error from the last of the three attempts is reported.
                return@withContext Result.failure(lastError ?: Exception("Не удалось скачать ${fileToDownload.filename}"))
            }
        } finally {
            // This runs on every exit, including the early failure return, so no ".part" file is
            // left behind.
            if (tempFile.exists()) tempFile.delete()
        }

        // ── Авто-гарантия KFF для Forge/NeoForge модов на Kotlin ───────────────
        // Проверяем нужен ли KFF: только для mod + jar + Forge/NeoForge
        if (hit.project_type == "mod" && fileToDownload.filename.endsWith(".jar", ignoreCase = true)) {
            val kffProjectId = "ordsPcFz"
            val isForgeOrNeo = instance.loader == ModLoader.NEOFORGE ||
                               instance.loader == ModLoader.FORGE
            if (kffProjectId !in visitedProjects && isForgeOrNeo) {
                // Читаем mods.toml из JAR, чтобы узнать: требует ли мод kotlinforforge
                val needsKff = try {
                    // A broken or unreadable jar counts as not needing KFF.
                    ZipFile(targetFile).use { zip ->
                        val modsToml = zip.getEntry("META-INF/neoforge.mods.toml")
                            ?: zip.getEntry("META-INF/mods.toml")
                        if (modsToml != null) {
                            zip.getInputStream(modsToml).bufferedReader().use { it.readText() }
                                .contains("kotlinforforge", ignoreCase = true)
                        } else false
                    }
                } catch (_: Exception) { false }

                if (needsKff) {
                    // Проверяем: есть ли уже KFF в папке mods (без .part-файлов)
                    val alreadyHasKff = targetDir.listFiles()?.any {
                        it.isFile && it.name.contains("kotlinforforge", ignoreCase = true) &&
                        !it.name.endsWith(".part")
                    } ?: false

                    if (!alreadyHasKff) {
                        // The id is added before the nested install, so the check above stops that
                        // call and any deeper one from trying KFF again.
                        visitedProjects.add(kffProjectId)
                        try {
                            val kffProject = getProject(kffProjectId)
                            if (kffProject != null) {
                                val installedFallback = getInstalledProjects(instance)
                                val kffVersion = getCompatibleVersion(
                                    kffProject.id, instance.gameVersion,
                                    instance.loader.name.lowercase(), installedFallback
                                )
                                if (kffVersion != null) {
                                    val kffHit = ModrinthHit(
                                        kffProject.id, "mod", kffProject.slug,
                                        kffProject.team ?: "thedarkcolour",
                                        kffProject.title, kffProject.description,
                                        icon_url = kffProject.icon_url
                                    )
                                    // The nested result is ignored, so a failed KFF install never
                                    // fails the main mod, which is already on disk.
                                    internalInstallVersion(kffHit, kffVersion, instance, visitedProjects)
                                }
                            }
                        } catch (_: Exception) { /* KFF не критичен — основной мод всё равно установлен */ }
                    }
                }
            }
        }

        // 3. Записываем в метаданные установленных проектов
        val installedMap = getInstalledProjects(instance)
        
        // --- ПРОВЕРКА НА ДУБЛИКАТЫ ПРИ ОБНОВЛЕНИИ ---
        val existingEntry = installedMap[hit.project_id]
        // An unchanged filename was already overwritten by the move. Only a renamed file leaves an
        // old copy, and its ".disabled" variant is removed as well.
        if (existingEntry != null && existingEntry.filename != fileToDownload.filename) {
            // Удаляем старый файл, если версия обновлена
            val oldFile = File(targetDir, existingEntry.filename)
            val oldDisabled = File(targetDir, existingEntry.filename + ".disabled")
            if (isInsideDir(targetDir, oldFile)) oldFile.delete()
            if (isInsideDir(targetDir, oldDisabled)) oldDisabled.delete()
        }
        
        // Any older entry for this project id is dropped before the new one is appended, so each
        // project has one entry.
        val current = installedMap.values.filter { it.projectId != hit.project_id }
        val winner = InstalledEntry(
            hit.project_id, hit.slug, hit.title, hit.project_type,
            fileToDownload.filename, version.id, hit.icon_url,
            version.version_number ?: version.name,
            hit.author
        )
        saveInstalledProjects(instance, current + winner)

        // 4. Если это главный мод (не транзитивная зависимость) — засчитываем квест
        if (isMainProject) {
            try { QuestService.recordCatalogInstall() } catch (_: Exception) {}
        }
        
        Result.success(fileToDownload.filename)
    } catch (e: Exception) {
        Result.failure(e)
    }
}
