/*
 * Installs a Java runtime for a required major version under runtimeDir, as an extension that uses
 * the service's runtimeDir, isWindows, json, downloadFile and downloadRuntimeFile. It picks a
 * component folder name and returns early if a usable java binary is already there. Otherwise it
 * reads Mojang's runtime index to find a manifest for that component. With a manifest it downloads
 * the missing files in parallel batches; without one it fetches an Adoptium JRE archive and
 * unpacks it with the top folder stripped. Progress goes to onSubProgress as a fraction from 0 to
 * 1.
 */
package com.pririno.service

import java.io.File
import java.io.FileOutputStream
import java.net.URI
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.jsonPrimitive

// Installs the Mojang Java runtime component for reqMajor into runtimeDir, falling back to Adoptium when no manifest is found
suspend fun MinecraftDownloadService.installMojangJavaRuntime(componentOverride: String?, reqMajor: Int, onSubProgress: (Float, String) -> Unit, isCancelled: () -> Boolean) {
    withContext(Dispatchers.IO) {
        try {
            // A non-null override wins. Otherwise 21 maps to delta, any version from 25 up maps to
            // epsilon, other versions above 8 become "java-N" (22 gives "java-22"), and 8 or below
            // gives jre-legacy.
            val component = componentOverride ?: when {
                reqMajor >= 25 -> "java-runtime-epsilon"
                reqMajor == 21 -> "java-runtime-delta"
                reqMajor == 17 -> "java-runtime-gamma"
                reqMajor == 16 -> "java-runtime-alpha"
                reqMajor > 8 -> "java-$reqMajor"
                else -> "jre-legacy"
            }

            val targetDir = File(runtimeDir, component)
            targetDir.mkdirs()
            
            val javaExeName = if (isWindows) "javaw.exe" else "java"
            val bins = listOf(File(targetDir, "bin/$javaExeName"), File(targetDir, "bin/java.exe"), File(targetDir, "bin/java"))
            // On Windows a binary only has to exist. Elsewhere it must also be executable, so a
            // copy that lost its execute bit is installed again.
            if (bins.any { it.exists() && (isWindows || it.canExecute()) }) return@withContext // Already set up

            onSubProgress(0.05f, "Получение манифеста Java ($component)...")
            
            // Get Mojang all.json
            val allJsonUrl = URI("https://launchermeta.mojang.com/v1/products/java-runtime/2ec0cc96c44e5a76b9c8b7c39df7210883d12871/all.json").toURL()
            val allJsonString = allJsonUrl.readText()
            val allJson = json.parseToJsonElement(allJsonString).jsonObjectOrNull()
            
            val osKey = if (isWindows) "windows-x64" else "linux"
            val javaVersions = allJson?.get(osKey)?.jsonObjectOrNull()
            
            // Fall back to the linux listing when the OS listing lacks the component
            val compInfoArray = javaVersions?.get(component)?.jsonArrayOrNull()
                ?: allJson?.get("linux")?.jsonObjectOrNull()?.get(component)?.jsonArrayOrNull()
            // Only the first entry of the component array is read. A missing key anywhere in this
            // chain yields null, which sends control to the Adoptium branch.
            val manifestUrl = compInfoArray?.firstOrNull()?.jsonObjectOrNull()?.get("manifest")?.jsonObjectOrNull()?.get("url")?.jsonPrimitive?.content

            if (manifestUrl == null) {
                // Fallback: download from Adoptium (AdoptOpenJDK)
                val adoptiumOs = if(isWindows) "windows" else "linux"
                val ext = if(isWindows) "zip" else "tar.gz"
                val adoptiumUrl = "https://api.adoptium.net/v3/binary/latest/$reqMajor/ga/$adoptiumOs/x64/jre/hotspot/normal/eclipse"
                // The archive is kept in runtimeDir rather than targetDir, so it is not mixed into
                // the extracted runtime.
                val javaArchive = File(runtimeDir, "adoptium-$reqMajor.$ext")
                
                onSubProgress(0.20f, "Загрузка Java $reqMajor (Adoptium)...")
                downloadFile(adoptiumUrl, javaArchive)
                onSubProgress(0.70f, "Распаковка Java $reqMajor...")
                
                if (isWindows) {
                    ZipFile(javaArchive).use { zip ->
                        val entries = zip.entries().toList()
                        // The prefix is taken from the first entry's name. For example, a first
                        // entry "jre/bin/java.exe" gives "jre", and only names starting with
                        // "jre/" lose it. isWithinDir then drops any entry that would resolve
                        // outside targetDir.
                        val rootPrefix = entries.firstOrNull()?.name?.substringBefore('/') ?: ""
                        for (entry in entries) {
                            if (!entry.isDirectory) {
                                val cleanPath = if (rootPrefix.isNotEmpty() && entry.name.startsWith("$rootPrefix/")) entry.name.removePrefix("$rootPrefix/") else entry.name
                                if (cleanPath.isNotEmpty()) {
                                    val dest = File(targetDir, cleanPath)
                                    if (isWithinDir(targetDir, dest)) {
                                        dest.parentFile?.mkdirs()
                                        zip.getInputStream(entry).use { inp -> FileOutputStream(dest).use { out -> inp.copyTo(out) } }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Stripping one component here does the same job as the zip prefix removal. A
                    // non-zero exit throws before the archive is deleted, so the archive stays on
                    // disk.
                    val process = ProcessBuilder("tar", "-xzf", javaArchive.absolutePath, "--strip-components=1", "-C", targetDir.absolutePath).start()
                    if (process.waitFor() != 0) throw IllegalStateException("Не удалось распаковать Java $reqMajor")
                }
                javaArchive.delete()
                onSubProgress(1f, "Java $reqMajor установлена.")
                return@withContext
            }
            
            // Parse official manifest and download all files in that runtime
            val manifestText = URI(manifestUrl).toURL().readText()
            val manifest = json.decodeFromString<MojangRuntimeManifest>(manifestText)
            
            // Manifest keys that resolve outside targetDir are dropped before any directory or
            // file is created.
            val allEntries = manifest.files.entries.filter { isWithinDir(targetDir, File(targetDir, it.key)) }
            
            // create directories first
            allEntries.filter { it.value.type == "directory" }.forEach { entry -> File(targetDir, entry.key).mkdirs() }
            
            val fileEntries = allEntries.filter { it.value.type == "file" && it.value.downloads?.raw?.url != null }
            val missingEntries = fileEntries.filter { entry ->
                val targetFile = File(targetDir, entry.key)
                // A file counts as present if it has at least one byte. Size and hash are not
                // compared, so a truncated file is kept as it is.
                !(targetFile.exists() && targetFile.length() >= 1)
            }

            // Forcing total to at least 1 keeps the progress division safe. For example, 45
            // missing files run in batches of 20, 20 and 5, and progress is reported as 0/45,
            // 20/45 and 40/45.
            val total = missingEntries.size.coerceAtLeast(1)
            var completed = 0
            
            for (batch in missingEntries.chunked(20)) {
                // Cancellation is checked only between batches. Returning here skips the
                // setExecutable step, and a later run resumes with only the files that are still
                // missing.
                if (isCancelled()) return@withContext
                onSubProgress(completed.toFloat() / total, "Загрузка файлов Java ($completed/$total)...")
                
                // Up to 20 downloads run at once. awaitAll fails as soon as any one of them
                // throws, and that failure reaches the catch below.
                batch.map { entry ->
                    async(Dispatchers.IO) {
                        downloadRuntimeFile(targetDir, entry.key, entry.value)
                    }
                }.awaitAll()
                
                completed += batch.size
            }
            
            // Ensure executable
            listOf(File(targetDir, "bin/java"), File(targetDir, "bin/java.exe"), File(targetDir, "bin/javaw.exe"))
                .firstOrNull { it.exists() }
                ?.setExecutable(true, false)

        } catch (e: Exception) {
            // Every exception is printed and then rethrown, including coroutine cancellation.
            e.printStackTrace()
            // The caller sees the failure (or the cancellation)
            throw e
        }
    }
}

/**
 * Canonical paths resolve ".." and symlinks. Path.startsWith compares whole name components, so a
 * sibling such as "runtime2" does not match a base called "runtime".
 */
private fun isWithinDir(baseDir: File, file: File): Boolean {
    val basePath = baseDir.canonicalFile.toPath()
    return file.canonicalFile.toPath().startsWith(basePath)
}
