/*
 * Finds Java runtimes on a Linux system and downloads missing runtime components from Mojang's
 * manifests into the app's data directory. Detection lists three managed runtimes under the
 * runtime folder, each child of /usr/lib/jvm that has an executable bin/java, and /usr/bin/java,
 * deduplicated by canonical path. It reads the major version from `java -version` output.
 * downloadJava fetches the global manifest, then the component manifest, creates directories, then
 * streams each file to disk. It publishes progress through Compose state that a UI can observe,
 * and refuses to start while another download is marked as running.
 */
package com.pririno.service

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.io.IOException
import java.lang.management.ManagementFactory
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Java Detection and Auto-Installer Service
 * Detects installed Java versions and downloads missing ones from Mojang.
 */
object JavaService {

    /**
     * Unknown keys are ignored so manifest fields that MojangRuntimeManifest does not declare do
     * not make decoding fail.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * These are Compose state values, so reads in a composable recompose when downloadJava changes
     * them; the private setters leave downloadJava as the only writer.
     */
    var isDownloading by mutableStateOf(false)
        private set
    var downloadProgress by mutableStateOf(0f)
        private set
    var downloadStatusText by mutableStateOf("")
        private set
    /**
     * Holds the version being downloaded and is null whenever no download is in progress, because
     * the finally block resets it.
     */
    var downloadingMajorVersion by mutableStateOf<Int?>(null)
        private set

    /**
     * Get total physical system memory in Megabytes dynamically
     */
    fun getTotalSystemMemoryMb(): Int {
        // totalMemorySize is in bytes, so 17179869184 bytes becomes 16384 MB; if the bean is not
        // the com.sun subtype or any exception is thrown, 16384 is returned instead.
        return try {
            val osBean = ManagementFactory.getOperatingSystemMXBean()
            if (osBean is com.sun.management.OperatingSystemMXBean) {
                (osBean.totalMemorySize / (1024 * 1024)).toInt()
            } else {
                16384 // 16GB fallback
            }
        } catch (e: Exception) {
            16384
        }
    }

    /**
     * Detect installed Java installations on the system.
     * Returns installed ones AND options to install missing standards (8, 17, 21).
     */
    fun getDetectedJavaInstallations(): List<JavaInstallation> {
        // The three managed entries are added even when they are not installed, with an empty path
        // and a false flag, so callers can offer them for download.
        val list = mutableListOf<JavaInstallation>()

        // 1. Managed built-in default installations
        val runtimeDir = File(ConfigService.dataDir, "runtime")
        
        // Java 21
        val j21 = File(runtimeDir, "java-runtime-delta/bin/java")
        list.add(JavaInstallation(21, "Java 21 (Minecraft 1.20.5+)", if (j21.exists() && j21.canExecute()) j21.absolutePath else "", j21.exists() && j21.canExecute()))
        
        // Java 17
        val j17 = File(runtimeDir, "java-runtime-gamma/bin/java")
        list.add(JavaInstallation(17, "Java 17 (Minecraft 1.17 – 1.20.4)", if (j17.exists() && j17.canExecute()) j17.absolutePath else "", j17.exists() && j17.canExecute()))

        // Java 8 (Legacy)
        val j8 = File(runtimeDir, "jre-legacy/bin/java")
        list.add(JavaInstallation(8, "Java 8 (Minecraft 1.12 – 1.16.5)", if (j8.exists() && j8.canExecute()) j8.absolutePath else "", j8.exists() && j8.canExecute()))

        // 2. Scan system JVM directory dynamically
        val foundPaths = mutableSetOf<String>()
        // Each direct child of this directory is treated as a JDK home and checked for an
        // executable bin/java.
        val jvmDir = File("/usr/lib/jvm")
        if (jvmDir.exists() && jvmDir.isDirectory) {
            jvmDir.listFiles()?.forEach { dir ->
                val binJava = File(dir, "bin/java")
                if (binJava.exists() && binJava.canExecute()) {
                    // Canonical paths resolve symlinks, so a symlinked alias and its target
                    // directory yield one entry, taken from whichever is listed first.
                    val canon = try { binJava.canonicalPath } catch (e: Exception) { binJava.absolutePath }
                    if (foundPaths.add(canon)) {
                        val ver = detectJavaMajorVersion(binJava.absolutePath)
                        list.add(JavaInstallation(ver, "Java $ver (${dir.name})", binJava.absolutePath, true, true))
                    }
                }
            }
        }

        // 3. Scan standard system /usr/bin/java
        val sysJava = File("/usr/bin/java")
        if (sysJava.exists() && sysJava.canExecute()) {
            val canon = try { sysJava.canonicalPath } catch (e: Exception) { sysJava.absolutePath }
            // foundPaths is shared with the /usr/lib/jvm scan, so a /usr/bin/java that resolves to
            // an already listed binary is skipped; managed runtimes are not in the set and are
            // never deduplicated against.
            if (foundPaths.add(canon)) {
                val ver = detectJavaMajorVersion(sysJava.absolutePath)
                list.add(JavaInstallation(ver, "Системная Java $ver (/usr/bin/java)", sysJava.absolutePath, true, true))
            }
        }

        return list
    }

    /**
     * Download all missing recommended standard Java runtimes
     */
    suspend fun downloadAllMissing(versions: List<Int>): Boolean = withContext(Dispatchers.IO) {
        // Versions are downloaded one after another and a failure does not stop the rest; the
        // result is false if any call failed.
        var success = true
        versions.forEach { ver ->
            if (!downloadJava(ver)) success = false
        }
        success
    }

    /**
     * Detect Java major version from the output of `java -version`.
     */
    fun detectJavaMajorVersion(path: String): Int {
        return try {
            // `java -version` prints to stderr, so the streams are merged; the output is read
            // fully before waitFor so the pipe is drained.
            val process = ProcessBuilder(path, "-version")
                .redirectErrorStream(true)
                .start()
            val output = process.inputStream.bufferedReader().readText()
            process.waitFor()
            parseJavaVersionString(output)
        } catch (e: Exception) {
            // Any failure to start or read the process yields 17.
            17 // Safe fallback standard java 17
        }
    }

    /**
     * Parse Java version from version strings.
     */
    private fun parseJavaVersionString(versionStr: String): Int {
        // The JVM prints "Picked up JAVA_TOOL_OPTIONS: …" before the version when that variable is set.
        val firstLine = versionStr.lineSequence().firstOrNull { !it.startsWith("Picked up ") } ?: return 17

        // Quoted version, e.g. java version "1.8.0_292" or openjdk version "17.0.4"
        val regex = Regex("\"([0-9._]+)\"")
        // Output without a quoted numeric version on its first non-"Picked up" line yields 17.
        val match = regex.find(firstLine) ?: return 17
        val ver = match.groupValues[1]
        if (ver.startsWith("1.")) {
            // Old-style numbering puts the major version after "1.": "1.8.0_292" gives the single
            // character "8".
            return ver.substring(2, 3).toIntOrNull() ?: 8
        }
        // "17.0.4" gives 17; a version without a dot, such as "21", is taken whole.
        return ver.substringBefore(".").toIntOrNull() ?: 17
    }

    /**
     * Resolve a manifest path against the base folder; returns null if it would leave that folder.
     */
    private fun resolveInside(base: File, name: String): File? {
        return try {
            val baseCanon = base.canonicalFile
            // Canonicalizing removes ".." segments and resolves symlinks, so a name like "../x"
            // lands outside baseCanon.
            val target = File(baseCanon, name).canonicalFile
            // Path.startsWith compares whole name components, so a sibling folder sharing a prefix
            // with base does not count as inside it.
            if (target.toPath().startsWith(baseCanon.toPath())) target else null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Download Java from Mojang's official distributions.
     */
    suspend fun downloadJava(majorVersion: Int): Boolean = withContext(Dispatchers.IO) {
        // A second call while one is running returns false without touching the shared state.
        if (isDownloading) return@withContext false
        
        isDownloading = true
        downloadingMajorVersion = majorVersion
        downloadProgress = 0f
        downloadStatusText = "Подготовка к загрузке Java $majorVersion..."

        try {
            // Any version other than 16, 17 or 21 maps to the legacy component.
            val component = when (majorVersion) {
                16 -> "java-runtime-alpha"
                17 -> "java-runtime-gamma"
                21 -> "java-runtime-delta"
                else -> "jre-legacy" // Java 8
            }

            val runtimeDir = File(ConfigService.dataDir, "runtime")
            runtimeDir.mkdirs()
            val targetDir = File(runtimeDir, component)
            targetDir.mkdirs()

            downloadStatusText = "Получение манифеста Java $majorVersion..."
            
            // 1. Get Mojang global runtime manifest
            val allManifestUrl = URI("https://launchermeta.mojang.com/v1/products/java-runtime/2ec0cc96c44e5a76b9c8b7c39df7210883d12871/all.json").toURL()
            // The whole manifest is read into memory in one blocking call.
            val allManifestText = String(allManifestUrl.readBytes(), Charsets.UTF_8)
            val allJson = json.parseToJsonElement(allManifestText).jsonObject
            
            // 2. Find component manifest for Linux
            val linuxComponents = allJson["linux"]?.jsonObject?.get(component)?.jsonArray
                ?: return@withContext false
            // Only the first entry's manifest URL is used; when it is missing the function returns
            // false, the finally block still resets the flags, and the status text keeps its last
            // value.
            val componentManifestUrl = linuxComponents.firstOrNull()?.jsonObject?.get("manifest")?.jsonObject?.get("url")?.jsonPrimitive?.content
                ?: return@withContext false

            // 3. Get actual lists of files inside component
            val compManifestUrl = URI(componentManifestUrl).toURL()
            val compManifestText = String(compManifestUrl.readBytes(), Charsets.UTF_8)
            val compManifest = json.decodeFromString<MojangRuntimeManifest>(compManifestText)

            // Only "directory" and "file" entries are handled; other entry types are ignored and
            // not counted in progress.
            val allFiles = compManifest.files.entries.toList()
            val directories = allFiles.filter { it.value.type == "directory" }
            val regularFiles = allFiles.filter { it.value.type == "file" }
            val totalFilesCount = regularFiles.size

            // 4. Construct directory paths
            directories.forEach { entry ->
                val target = resolveInside(targetDir, entry.key) ?: return@forEach
                // Directories are created before files are written; entries that would leave
                // targetDir are skipped.
                target.mkdirs()
            }

            // 5. Download files
            var downloadedCount = 0
            downloadStatusText = "Загрузка файлов Java ($totalFilesCount файлов)..."
            
            // One client is reused for all files and follows redirects.
            val client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.ALWAYS).build()

            regularFiles.forEach { entry ->
                val pathKey = entry.key
                val targetFile = resolveInside(targetDir, pathKey)
                val rawUrl = entry.value.downloads?.raw?.url
                
                // Files that already exist with content are skipped, so a rerun resumes; skipped
                // entries, including those with no URL or an unsafe path, still count toward
                // progress.
                if (targetFile != null && rawUrl != null && (!targetFile.exists() || targetFile.length() == 0L)) {
                    targetFile.parentFile?.mkdirs()
                    try {
                        val req = HttpRequest.newBuilder()
                            .uri(URI(rawUrl))
                            .GET()
                            .build()
                        // The response body is streamed straight into the target file.
                        val resp = client.send(req, HttpResponse.BodyHandlers.ofFile(targetFile.toPath()))
                        if (resp.statusCode() == 200) {
                            if (entry.value.executable) {
                                // Passing false for ownerOnly makes the file executable for all
                                // users.
                                targetFile.setExecutable(true, false)
                            }
                        } else throw IOException("HTTP ${resp.statusCode()} downloading $rawUrl")
                    } catch (e: Exception) {
                        // An error body or a partial file is removed, so that a later run fetches the file again
                        targetFile.delete()
                        // Rethrowing ends the whole download loop; the outer catch turns it into a
                        // false result.
                        throw e
                    }
                }
                
                downloadedCount++
                if (downloadedCount % 15 == 0 || downloadedCount == totalFilesCount) {
                    // Progress is published every 15 files and at the last one: with 300 files it
                    // updates 20 times, showing 0.15 after 45 files. With no files the loop body
                    // never runs, so no division by zero occurs.
                    downloadProgress = downloadedCount.toFloat() / totalFilesCount
                    downloadStatusText = "Загрузка Java $majorVersion: $downloadedCount / $totalFilesCount"
                }
            }

            // Set primary java binary as executable
            val javaBinary = File(targetDir, "bin/java")
            // bin/java is made executable even if the manifest did not mark it so.
            if (javaBinary.exists()) {
                javaBinary.setExecutable(true, false)
            }

            downloadStatusText = "Java $majorVersion успешно установлена"
            downloadProgress = 1f
            true
        } catch (e: Exception) {
            // This catch covers network errors, manifest parse errors and the rethrown per-file
            // failures.
            downloadStatusText = "Ошибка загрузки Java $majorVersion"
            false
        } finally {
            // Running in finally clears the flags after success, failure or an early return, so
            // the next downloadJava call is not refused.
            isDownloading = false
            downloadingMajorVersion = null
        }
    }
}
