/*
 * Installs a game instance in two phases and reports the outcome through onFinished on the main
 * dispatcher. First the base version is downloaded, with its progress mapped into 0–0.75 of
 * MinecraftDownloadService.downloadProgress. Then, for a non-vanilla loader, the matching
 * ModLoaderService installer runs, with its progress mapped into a band starting at 0.80.
 * Progress, status text, isDownloading and downloadingVersionId are shared fields on
 * MinecraftDownloadService that this function writes directly, and isCancelledFlag is read after
 * each phase.
 */
package com.pririno.service

import com.pririno.model.Instance
import com.pririno.model.ModLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString

suspend fun runInstanceDownload(instance: Instance, onFinished: (Boolean) -> Unit) {
    // Шаг 1: ванильный Minecraft
    val baseSuccess = try {
        // Any exception becomes false, so every run still resets the busy fields and calls
        // onFinished; the third lambda lets the downloader poll for cancellation.
        MinecraftDownloadService.downloadVersion(
            instance.gameVersion,
            { p, msg ->
                MinecraftDownloadService.downloadProgress   = p * 0.75f  // 0–75%
                MinecraftDownloadService.downloadStatusText = msg
            },
            { MinecraftDownloadService.isCancelledFlag }
        )
    } catch (_: Exception) { false }

    // On failure or cancellation the loader phase is skipped and the busy markers are cleared, but
    // progress and status text keep their last values.
    if (!baseSuccess || MinecraftDownloadService.isCancelledFlag) {
        MinecraftDownloadService.isDownloading      = false
        MinecraftDownloadService.downloadingVersionId = null
        withContext(Dispatchers.Main) { onFinished(false) }
        return
    }

    // Шаг 2: модлоадер
    val loaderSuccess = if (instance.loader == ModLoader.VANILLA) true
    else {
        MinecraftDownloadService.downloadStatusText = "Установка модлоадера ${instance.loader.displayName}..."
        // The bar jumps from 0.75 to 0.80 before the installer reports anything.
        MinecraftDownloadService.downloadProgress   = 0.80f

        val ok = when (instance.loader) {
            ModLoader.FABRIC -> ModLoaderService.installFabric(
                instance.gameVersion
            ) { p, msg ->
                MinecraftDownloadService.downloadProgress   = 0.80f + p * 0.15f
                MinecraftDownloadService.downloadStatusText = msg
            }
            ModLoader.FORGE -> {
                // Reads the base version JSON from step 1 to pick a Java runtime; a missing or
                // unparsable file yields null, and the JVM running this code is used instead.
                val verJson = java.io.File(
                    MinecraftDownloadService.versionsDir,
                    "${instance.gameVersion}/${instance.gameVersion}.json"
                )
                val pkg = if (verJson.exists())
                    runCatching {
                        MinecraftDownloadService.json.decodeFromString<VersionPackage>(
                            verJson.readText()
                        )
                    }.getOrNull()
                else null
                // Java под версию игры, иначе текущая JVM
                val javaExe = pkg?.let { MinecraftDownloadService.getJavaExecutableForVersion(it) }
                    ?: java.io.File(System.getProperty("java.home"),
                        if (MinecraftDownloadService.isWindows) "bin/java.exe" else "bin/java")
                ModLoaderService.installForge(
                    instance.gameVersion, javaExe
                ) { p, msg ->
                    MinecraftDownloadService.downloadProgress   = 0.80f + p * 0.18f
                    MinecraftDownloadService.downloadStatusText = msg
                }
            }
            ModLoader.NEOFORGE -> {
                val verJson = java.io.File(
                    MinecraftDownloadService.versionsDir,
                    "${instance.gameVersion}/${instance.gameVersion}.json"
                )
                val pkg = if (verJson.exists())
                    runCatching {
                        MinecraftDownloadService.json.decodeFromString<VersionPackage>(
                            verJson.readText()
                        )
                    }.getOrNull()
                else null
                val javaExe = pkg?.let { MinecraftDownloadService.getJavaExecutableForVersion(it) }
                    ?: java.io.File(System.getProperty("java.home"),
                        if (MinecraftDownloadService.isWindows) "bin/java.exe" else "bin/java")
                ModLoaderService.installNeoForge(
                    instance.gameVersion, javaExe
                ) { p, msg ->
                    MinecraftDownloadService.downloadProgress   = 0.80f + p * 0.18f
                    MinecraftDownloadService.downloadStatusText = msg
                }
            }
            else -> true
        }

        // Fabric: докачиваем библиотеки из профиля после его установки
        if (ok && instance.loader == ModLoader.FABRIC) {
            // For game version 1.20.1 this resolves to
            // versionsDir/fabric-1.20.1/fabric-1.20.1.json.
            val profileJson = java.io.File(
                MinecraftDownloadService.versionsDir,
                "fabric-${instance.gameVersion}/fabric-${instance.gameVersion}.json"
            )
            if (profileJson.exists()) {
                // A parse error or any throw inside the loop silently ends the remaining library
                // downloads, and ok stays unchanged.
                runCatching {
                    val pkg = MinecraftDownloadService.json.decodeFromString<
                            VersionPackage>(profileJson.readText())
                    pkg.libraries.forEachIndexed { i, lib ->
                        val frac = 0.85f + (i.toFloat() / pkg.libraries.size.coerceAtLeast(1)) * 0.14f
                        MinecraftDownloadService.downloadStatusText =
                            "Загрузка библиотек Fabric (${i + 1}/${pkg.libraries.size})..."
                        MinecraftDownloadService.downloadProgress = frac
                        val dest = MinecraftDownloadService.getLibraryFile(lib) ?: return@forEachIndexed
                        // Libraries without a local path, or whose file already holds at least 10
                        // bytes, are skipped.
                        if (dest.exists() && dest.length() >= 10) return@forEachIndexed
                        // Prefers a non-blank artifact URL; otherwise it joins lib.url with the
                        // file's path under librariesDir, using forward slashes. If neither
                        // exists, the library is skipped.
                        val libUrl = lib.downloads?.artifact?.url?.takeIf { it.isNotBlank() }
                            ?: lib.url?.let { base ->
                                val mavenPath = dest.relativeTo(MinecraftDownloadService.librariesDir)
                                    .invariantSeparatorsPath
                                "${base.trimEnd('/')}/$mavenPath"
                            } ?: return@forEachIndexed
                        dest.parentFile?.mkdirs()
                        // Failures for a single library are ignored and do not affect ok.
                        runCatching { MinecraftDownloadService.downloadFile(libUrl, dest) }
                    }
                }
            }
        }
        ok
    }

    // This final state is written whether or not the loader step succeeded.
    MinecraftDownloadService.downloadProgress   = 1f
    MinecraftDownloadService.downloadStatusText = if (loaderSuccess) "Готово!" else "Ошибка установки модлоадера"
    MinecraftDownloadService.isDownloading      = false
    MinecraftDownloadService.downloadingVersionId = null

    // A cancellation flagged during the loader phase turns a successful install into false for the
    // caller.
    withContext(Dispatchers.Main) { onFinished(loaderSuccess && !MinecraftDownloadService.isCancelledFlag) }
}
