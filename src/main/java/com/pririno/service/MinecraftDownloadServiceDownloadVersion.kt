package com.pririno.service

import java.io.File
import java.io.FileOutputStream
import java.net.URI
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipFile
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.jsonPrimitive

object MinecraftDownloadService {
    suspend fun downloadVersion(
        versionId: String,
        isCancelled: () -> Boolean = { false },
        onProgress: (Float, String) -> Unit
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            onProgress(0.02f, "Получение манифеста версии $versionId...")
            val verDir = File(versionsDir, versionId).apply { mkdirs() }
            val verJsonFile = File(verDir, "$versionId.json")

            if (!verJsonFile.exists() || verJsonFile.length() < 100) {
                val vClean = MinecraftVersionService.getVersions().find { it.id == versionId }?.url
                    ?: run {
                        val text = URI("https://launchermeta.mojang.com/mc/game/version_manifest_v2.json").toURL().readText()
                        json.parseToJsonElement(text).jsonObjectOrNull()?.get("versions")?.jsonArrayOrNull()?.find {
                            it.jsonObjectOrNull()?.get("id")?.jsonPrimitive?.content == versionId
                        }?.jsonObjectOrNull()?.get("url")?.jsonPrimitive?.content
                    }
                
                if (vClean.isNullOrBlank()) throw IllegalStateException("Не удалось найти ссылку на версию $versionId в манифесте Mojang")
                downloadFile(vClean, verJsonFile)
            }

            if (isCancelled()) return@withContext false
            val pkg = json.decodeFromString<VersionPackage>(verJsonFile.readText())

            onProgress(0.08f, "Скачивание клиента игры ($versionId.jar)...")
            val clientJar = File(verDir, "$versionId.jar")
            pkg.downloads?.client?.url?.let { url ->
                if (!clientJar.exists() || clientJar.length() < 1000) {
                    downloadFile(url, clientJar)
                }
            }

            if (isCancelled()) return@withContext false
            val libs = pkg.libraries.filter { lib ->
                isAllowedOnLinux(lib.rules)
            }
            val nativesDir = File(verDir, "natives").apply { mkdirs() }
            
            val totalLibs = libs.size.coerceAtLeast(1)
            for ((i, lib) in libs.withIndex()) {
                if (isCancelled()) return@withContext false
                val pct = 0.15f + (i.toFloat() / totalLibs) * 0.35f
                onProgress(pct, "Загрузка библиотек... (${i + 1}/$totalLibs)")

                val art = lib.downloads?.artifact
                val libFile = getLibraryFile(lib)
                
                val downloadUrl = art?.url?.takeIf { it.isNotBlank() } ?: (lib.url?.let { bUrl ->
                    if (libFile != null) {
                        "${bUrl.trimEnd('/')}/${libFile.relativeTo(librariesDir).invariantSeparatorsPath}"
                    } else null
                })

                if (downloadUrl != null && libFile != null) {
                    if (!libFile.exists() || libFile.length() < 10) {
                        libFile.parentFile?.mkdirs()
                        try {
                            downloadFile(downloadUrl, libFile)
                        } catch (e: Exception) {
                            // Skip libraries that fail to download
                        }
                    }
                }

                // Resolve the native classifier for this OS and extract its shared libraries
                val nativeOsKey = if (isWindows) "windows" else "linux"
                val nativeClassifier = lib.natives?.get(nativeOsKey)?.replace("\${arch}", "64")
                val nativeArt = (if (nativeClassifier != null) lib.downloads?.classifiers?.get(nativeClassifier) else null)
                    ?: (if (isWindows) lib.downloads?.classifiers?.get("natives-windows") 
                        ?: lib.downloads?.classifiers?.get("natives-windows-64")
                        ?: lib.downloads?.classifiers?.get("natives-windows-x86_64") 
                    else lib.downloads?.classifiers?.get("natives-linux") 
                        ?: lib.downloads?.classifiers?.get("natives-linux-64"))

                val nativeUrl = nativeArt?.url
                if (nativeArt != null && !nativeUrl.isNullOrBlank()) {
                    val nativeWorkPath = nativeArt.path ?: "natives-${lib.name.replace(':', '_')}.jar"
                    val nativeWorkFile = File(librariesDir, nativeWorkPath)
                    nativeWorkFile.parentFile?.mkdirs()
                    if (!nativeWorkFile.exists() || nativeWorkFile.length() < 10) {
                        try { downloadFile(nativeUrl, nativeWorkFile) } catch (e: Exception) {}
                    }
                    
                    // Unpack native libraries from the jar
                    val sharedLib = if (isWindows) ".dll" else ".so"
                    if (nativeWorkFile.exists()) {
                        try {
                            ZipFile(nativeWorkFile).use { zipFile ->
                                val entries = zipFile.entries()
                                while (entries.hasMoreElements()) {
                                    val entry = entries.nextElement()
                                    if (entry.name.endsWith(sharedLib) || entry.name.endsWith(".dylib")) {
                                        if (!entry.name.contains("META-INF")) {
                                            val destFile = File(nativesDir, File(entry.name).name)
                                            zipFile.getInputStream(entry).use { input ->
                                                FileOutputStream(destFile).use { output ->
                                                    input.copyTo(output)
                                                }
                                            }
                                            destFile.setExecutable(true, false)
                                            destFile.setReadable(true, false)
                                        }
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            // Ignore zip read error
                        }
                    }
                }
            }

            // Pre-download the Forge bootstrap modules the version needs
            val forgeModulePaths = getRequiredForgeModulePaths(pkg)
            for (modulePath in forgeModulePaths) {
                if (isCancelled()) return@withContext false
                val forgeModuleFile = File(librariesDir, modulePath)
                if (!forgeModuleFile.exists() || forgeModuleFile.length() < 10) {
                    forgeModuleFile.parentFile?.mkdirs()
                    try {
                        downloadFile("https://maven.minecraftforge.net/$modulePath", forgeModuleFile)
                    } catch (e: Exception) {}
                }
            }

            // Asset index
            if (isCancelled()) return@withContext false
            val aIndex = pkg.assetIndex
            val aIdx = pkg.assets ?: aIndex?.id ?: pkg.id
            val idxFile = File(indexesDir, "$aIdx.json")
            
            val idxUrl = aIndex?.url
            if (idxUrl != null && (!idxFile.exists() || idxFile.length() < 100)) {
                onProgress(0.52f, "Загрузка индекса ресурсов...")
                downloadFile(idxUrl, idxFile)
            }

            if (idxFile.exists() && idxFile.length() > 50) {
                val assetIdx = json.decodeFromString<AssetIndex>(idxFile.readText())
                val objs = assetIdx.objects.entries.toList()
                val totalObjs = objs.size.coerceAtLeast(1)

                val neededObjs = objs.filter { (_, obj) ->
                    val h = obj.hash
                    val subDir = h.take(2)
                    val f = File(objectsDir, "$subDir/$h")
                    !f.exists() || f.length() != obj.size.toLong()
                }
                
                val total = neededObjs.size
                if (total > 0) {
                    val sem = Semaphore(8)
                    val doneCount = AtomicInteger(0)
                    val totalFailed = Ref.IntRef()

                    val jobs = neededObjs.map { (rPath, obj) ->
                        async(Dispatchers.IO) {
                            downloadAssetObject(isCancelled, sem, obj, rPath, totalFailed, doneCount, total, onProgress)
                        }
                    }
                    jobs.awaitAll()
                    if (totalFailed.element > 0) return@withContext false
                }

                // Virtual / Legacy assets handling
                if (assetIdx.virtual == true || assetIdx.map_to_resources == true || aIdx == "pre-1.6" || aIdx == "legacy") {
                    val target = File(assetsDir, "virtual/$aIdx")
                    target.mkdirs()
                    val legacy = File(assetsDir, "virtual/legacy")
                    legacy.mkdirs()

                    for ((rPath, obj) in assetIdx.objects) {
                        val subDir = obj.hash.take(2)
                        val src = File(objectsDir, "$subDir/${obj.hash}")
                        if (!src.exists()) continue

                        val tgt1 = File(target, rPath)
                        if (!isWithinDir(target, tgt1)) continue
                        tgt1.parentFile?.mkdirs()
                        if (!tgt1.exists()) {
                            try {
                                Files.createSymbolicLink(tgt1.toPath(), src.toPath())
                            } catch (_: Exception) {
                                try { Files.copy(src.toPath(), tgt1.toPath(), StandardCopyOption.REPLACE_EXISTING) } catch (_: Exception) {}
                            }
                        }

                        val tgt2 = File(legacy, rPath)
                        if (!isWithinDir(legacy, tgt2)) continue
                        tgt2.parentFile?.mkdirs()
                        if (!tgt2.exists()) {
                            try {
                                Files.createSymbolicLink(tgt2.toPath(), src.toPath())
                            } catch (_: Exception) {
                                try { Files.copy(src.toPath(), tgt2.toPath(), StandardCopyOption.REPLACE_EXISTING) } catch (_: Exception) {}
                            }
                        }
                    }
                }
            }

            // Client logging config
            if (isCancelled()) return@withContext false
            val cLog = pkg.logging?.client?.file
            val logUrl = cLog?.url
            if (cLog != null && !logUrl.isNullOrBlank()) {
                val logDir = File(assetsDir, "log_configs")
                logDir.mkdirs()
                val fileName = cLog.id ?: "client.xml"
                val logFile = File(logDir, fileName)
                if (isWithinDir(logDir, logFile) && (!logFile.exists() || logFile.length() < 10)) {
                    try { downloadFile(logUrl, logFile) } catch (_: Exception) {}
                }
            }

            // Compatible Java runtime installation
            if (isCancelled()) return@withContext false
            val majorV = getRequiredMajorJavaVersion(pkg)
            val exe = getJavaExecutableForVersion(pkg)
            if (exe == null || !exe.exists()) {
                onProgress(0.86f, "Загрузка среды выполнения Java $majorV...")
                val comp = pkg.javaVersion?.component
                downloadMojangJavaRuntime(majorV, comp, isCancelled) { p, m ->
                    onProgress(0.86f + p * 0.13f, m)
                }
            }

            onProgress(1.0f, "Загрузка завершена!")
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    private fun isWithinDir(base: File, file: File): Boolean {
        val basePath = base.toPath().toAbsolutePath().normalize()
        val filePath = file.toPath().toAbsolutePath().normalize()
        return filePath != basePath && filePath.startsWith(basePath)
    }

}
