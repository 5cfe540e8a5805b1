/*
 * Installs a Modrinth modpack into a new instance folder. It picks a version and its archive,
 * downloads the .mrpack, and reads modrinth.index.json from it. It then fetches the client-side
 * files with at most six downloads at once, extracts the override folders, and saves the instance
 * on the main thread. Status and progress go through ModpackService.updateSession, and the
 * instance id and temp archive are published on ModpackService before any work so rollbackInstall
 * can find them. Cancellation rolls back and rethrows; other failures delete the archive and
 * folder and report, unless a cancel was requested.
 */
package com.pririno.service

import com.pririno.model.Instance
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * A null version makes the function choose one itself; onNavigateToHome is only handed on to
 * finishModpackInstall after a successful install.
 */
suspend fun CoroutineScope.runModpackInstall(
    hit: ModrinthHit,
    version: ModrinthVersion?,
    onNavigateToHome: () -> Unit
) {
        val instanceId = UUID.randomUUID().toString()
        val instDir = File(ConfigService.instancesDir, instanceId)
        // The project id and current milliseconds in the name keep repeated installs of the same
        // pack from sharing one temp archive.
        val tmpMrpack = File(ConfigService.dataDir, "tmp_mrpack_${hit.project_id}_${System.currentTimeMillis()}.mrpack")
        ModpackService.currentInstanceId = instanceId
        ModpackService.currentTmpFile = tmpMrpack

        try {
            instDir.mkdirs()
            ensureActive()
            // A null result leaves the session cover unchanged, and the instance is later saved
            // with a null icon.
            val downloadedIcon = ModpackService.downloadIconIfSupported(hit.icon_url, instDir)
            if (downloadedIcon != null) ModpackService.updateSession { it.copy(localCoverPath = downloadedIcon) }

            ensureActive()
            ModpackService.updateSession { it.copy(statusText = "Получение версии...") }
            val versionToInstall = version ?: run {
                val versions = ModrinthService.getCompatibleVersions(hit.project_id, null, null)
                val releases = versions.filter { it.version_type.equals("release", true) }
                // Prefer releases; among them, the first one that actually ships an .mrpack file
                val pool = releases.ifEmpty { versions }
                // Example: with no releases the pool is every version; if no version in the pool
                // has an .mrpack file, the pool's first version is used, and an empty pool raises
                // an error.
                pool.firstOrNull { v -> v.files.any { it.filename.endsWith(".mrpack", true) } } ?: pool.firstOrNull()
                    ?: error("Версия модпака не найдена")
            }
            // Fallback order is primary .mrpack, then any .mrpack, then the primary file, then the
            // first file, so a version with files never fails here.
            val file = versionToInstall.files.firstOrNull { it.primary && it.filename.endsWith(".mrpack", true) }
                ?: versionToInstall.files.firstOrNull { it.filename.endsWith(".mrpack", true) }
                ?: versionToInstall.files.firstOrNull { it.primary } ?: versionToInstall.files.firstOrNull()
                ?: error("Файл .mrpack не найден")

            ensureActive()
            ModpackService.updateSession { it.copy(statusText = "Скачивание архива...") }
            ModpackService.downloadToFile(file.url, tmpMrpack)

            ensureActive()
            // A missing index entry throws, which lands in the generic catch and is reported as a
            // failure.
            val index: MrpackIndex = ZipFile(tmpMrpack).use { zip ->
                val entry = zip.getEntry("modrinth.index.json")
                    ?: error("modrinth.index.json не найден в архиве")
                zip.getInputStream(entry).bufferedReader().use { ModpackService.json.decodeFromString(it.readText()) }
            }

            val deps = index.dependencies
            // The index's minecraft dependency wins over the version's own list; "1.21.1" is used
            // only when both are absent.
            val gameVersion = deps["minecraft"] ?: versionToInstall.game_versions.firstOrNull() ?: "1.21.1"
            val (loader, loaderVersion) = ModpackService.resolveLoader(deps, versionToInstall.loaders)
            val instanceName = ModpackService.uniqueInstanceName((hit.title.ifBlank { index.name.ifBlank { "Modpack" } }).trim())
            // Only files whose env.client is "unsupported" (any case) are dropped; a null env or
            // client keeps the file.
            val clientFiles = index.files.filterNot { it.env?.client.equals("unsupported", true) }
            val total = clientFiles.size
            ModpackService.updateSession {
                it.copy(
                    instanceName = instanceName,
                    gameVersion = gameVersion,
                    loader = loader,
                    stage = ModpackInstallStage.DOWNLOADING,
                    progress = 0f,
                    downloadedCount = 0,
                    totalCount = total,
                    statusText = "Загрузка: 0/$total"
                )
            }

            val counter = AtomicInteger(0)
            val semaphore = Semaphore(6)
            // The trailing separator makes the prefix check exact, so a sibling such as "abc2"
            // never passes for folder "abc".
            val instCanonical = instDir.canonicalPath + File.separator

            coroutineScope {
                clientFiles.map { mf ->
                    launch {
                        semaphore.withPermit {
                            ensureActive()
                            // Mirrors are tried in their listed order; an empty downloads list
                            // fails this file.
                            val urls = mf.downloads.firstOrNull()?.let { listOf(it) + mf.downloads.drop(1) }
                                ?: error("Нет адреса для загрузки: ${mf.path}")
                            var lastError: Exception? = null
                            for (url in urls) {
                                try {
                                    ModpackService.downloadMrpackEntryToFile(url, mf.path, instDir, instCanonical, mf.hashes)
                                    lastError = null
                                    break
                                } catch (e: CancellationException) {
                                    throw e
                                } catch (e: Exception) {
                                    lastError = e
                                    try {
                                        val partial = File(instDir, mf.path)
                                        // A partly written file is deleted only when its path
                                        // resolves inside the instance folder.
                                        if (partial.canonicalPath.startsWith(instCanonical)) partial.delete()
                                    } catch (_: Exception) {}
                                }
                            }
                            // When every mirror failed, this throw fails the coroutineScope, which
                            // cancels the other downloads.
                            if (lastError != null) throw lastError
                            ensureActive()
                            val done = counter.incrementAndGet()
                            ModpackService.updateSession {
                                it.copy(
                                    downloadedCount = done,
                                    progress = (done.toFloat() / total).coerceAtMost(0.94f),
                                    statusText = "$done/$total: ${hit.title.ifBlank { hit.slug }}"
                                )
                            }
                        }
                    }
                }.joinAll()
            }

            ensureActive()
            ModpackService.updateSession { it.copy(stage = ModpackInstallStage.EXTRACTING, progress = 0.94f, statusText = "Распаковка конфигов и миров...") }
            ZipFile(tmpMrpack).use { zip ->
                ModpackService.extractPrefix(zip, "overrides/", instDir, instCanonical)
                // client-overrides is extracted after overrides, from the same archive handle.
                ModpackService.extractPrefix(zip, "client-overrides/", instDir, instCanonical)
            }

            ensureActive()
            val newInstance = Instance(
                id = instanceId,
                name = instanceName,
                gameVersion = gameVersion,
                loader = loader,
                loaderVersion = loaderVersion,
                iconPath = downloadedIcon,
                isModpack = true
            )
            // Saving the instance and Java detection both run on the Main dispatcher, and
            // detection logs under the instance name.
            withContext(Dispatchers.Main) {
                saveModpackInstance(newInstance)
                FabricService.detectJavaRuntime(newInstance.id, log = { line -> LogService.post(line, newInstance.name) })
            }

            ModpackService.updateSession { it.copy(stage = ModpackInstallStage.COMPLETING, progress = 1f, statusText = "Готово") }
            // Waits 700 ms after reporting completion before removing the archive and navigating.
            delay(700)
            if (tmpMrpack.exists()) tmpMrpack.delete()

            withContext(Dispatchers.Main) {
                finishModpackInstall(hit, newInstance, onNavigateToHome)
            }
        } catch (e: CancellationException) {
            // Rollback runs before rethrowing, so the caller still sees the cancellation.
            ModpackService.rollbackInstall(instanceId, tmpMrpack, hit.project_id)
            throw e
        } catch (e: Exception) {
            // An ordinary exception raised while a cancel is pending is treated as a cancel, so it
            // is rolled back instead of reported.
            if (ModpackService.cancelRequested) {
                ModpackService.rollbackInstall(instanceId, tmpMrpack, hit.project_id)
            } else {
                if (tmpMrpack.exists()) tmpMrpack.delete()
                // Cleanup errors are ignored so the failure report below still runs.
                try { instDir.deleteRecursively() } catch (_: Exception) {}
                withContext(Dispatchers.Main) { reportModpackInstallFailure(hit, e) }
            }
        }
    }
