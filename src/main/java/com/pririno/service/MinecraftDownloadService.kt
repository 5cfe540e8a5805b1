/*
 * Downloads Minecraft versions into folders under ConfigService.dataDir and checks whether they
 * are already installed. The Compose state fields drive the UI: startDownload and
 * startInstanceDownload set them and launch a coroutine, and cancelDownload resets them.
 * downloadVersion fetches each piece in turn: the version JSON, the client jar, the libraries and
 * their natives, the Forge modules, the asset index and objects, the logging config and a Java
 * runtime. Files that already exist and pass a size threshold are kept, so a rerun only fills
 * gaps. checkVersionInstalled applies the same size thresholds but checks only a sample of assets
 * and libraries.
 */
package com.pririno.service

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.pririno.model.Instance
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URISyntaxException
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipFile
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.jsonPrimitive

object MinecraftDownloadService {
    /**
     * ignoreUnknownKeys lets version and asset JSON hold fields the model classes do not declare,
     * and isLenient accepts JSON that is not strictly formatted.
     */
    internal val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    // Состояние UI (реактивное)
    var isDownloading by mutableStateOf(false)
        internal set
    var downloadProgress by mutableStateOf(0f)
        internal set
    var downloadStatusText by mutableStateOf("")
        internal set
    var downloadingVersionId by mutableStateOf<String?>(null)
        internal set

    /**
     * SupervisorJob keeps one failed download from cancelling the scope, so later launches still
     * work.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Holds the most recently launched job, so cancelDownload can cancel it.
     */
    private var downloadJob: Job? = null
    /**
     * Volatile, so the background coroutine sees a cancel flag written from the UI thread.
     */
    @Volatile internal var isCancelledFlag = false

    // Директории внутри dataDir из ConfigService
    val dataDir: File = ConfigService.dataDir

    /**
     * mkdirs runs once, when the object is first initialized, so these folders exist before any
     * download or check.
     */
    val versionsDir = File(dataDir, "versions").apply { mkdirs() }
    val librariesDir = File(dataDir, "libraries").apply { mkdirs() }
    val assetsDir = File(dataDir, "assets").apply { mkdirs() }
    val indexesDir = File(assetsDir, "indexes").apply { mkdirs() }
    val objectsDir = File(assetsDir, "objects").apply { mkdirs() }
    val runtimeDir = File(dataDir, "runtime").apply { mkdirs() }
    /**
     * Only a path; unlike the folders above, nothing is created here.
     */
    val authlibInjectorFile = File(dataDir, "authlib-injector.jar")

    /**
     * Every non-Windows OS is treated as Linux in rule matching and native selection below.
     */
    val isWindows: Boolean = System.getProperty("os.name").lowercase().contains("windows")


    // MARK: - Instance download

    fun startInstanceDownload(instance: Instance, onFinished: (Boolean) -> Unit) {
        // While a download runs, the new request is handed to rejectInstanceDownload, which
        // receives onFinished.
        if (isDownloading) return rejectInstanceDownload(onFinished)
        ModLoaderService.getLoaderVersionId(instance.gameVersion, instance.loader, instance.loaderVersion)
        // State is set before launching, so the UI updates at once and the isDownloading guard
        // rejects a second start.
        isDownloading = true
        downloadingVersionId = instance.gameVersion
        downloadProgress = 0f
        downloadStatusText = "Подготовка к загрузке ${instance.loader.displayName}..."
        isCancelledFlag = false
        downloadJob = serviceScope.launch {
            runInstanceDownload(instance, onFinished)
        }
    }

    fun startDownload(versionId: String, onFinished: (Boolean) -> Unit) {
        // Unlike startInstanceDownload, a busy service returns here without calling onFinished.
        if (isDownloading) return
        isDownloading = true
        downloadingVersionId = versionId
        downloadProgress = 0f
        downloadStatusText = "Подготовка к загрузке..."
        isCancelledFlag = false
        downloadJob = serviceScope.launch {
            startDownloadJob(versionId, onFinished)
        }
    }

    /**
     * The flag is set before the job is cancelled, so loops that poll it stop. UI state is reset
     * at once, without waiting for the job to end.
     */
    fun cancelDownload() {
        isCancelledFlag = true
        downloadJob?.cancel()
        isDownloading = false
        downloadingVersionId = null
        downloadProgress = 0f
        downloadStatusText = ""
    }

    /**
     * Runs fetchAuthlibInjector on the IO dispatcher and returns its result.
     */
    suspend fun ensureAuthlibInjector(): File? = withContext(Dispatchers.IO) {
        fetchAuthlibInjector()
    }

    // MARK: - Instance Installation Check

    fun checkInstanceInstalled(instance: Instance): Boolean {
        // A loader id that differs from the game version means the loader needs its own
        // versions/<id>/<id>.json. Only that JSON is checked for it, not a jar.
        val effectiveVerId = ModLoaderService.getLoaderVersionId(instance.gameVersion, instance.loader, instance.loaderVersion)
        // Если модлоадер — версия должна быть создана в versions/
        if (effectiveVerId != instance.gameVersion) {
            val loaderVerDir = File(versionsDir, effectiveVerId)
            val loaderJsonFile = File(loaderVerDir, "$effectiveVerId.json")
            if (!loaderJsonFile.exists()) return false
        }
        // Проверяем базовую версию
        return checkVersionInstalled(instance.gameVersion)
    }

    /**
     * Returns true only when every check passes, and any exception gives false. A jar under 1000
     * bytes counts as incomplete, the same threshold downloadVersion uses before it re-downloads.
     */
    fun checkVersionInstalled(versionId: String): Boolean {
        val verDir = File(versionsDir, versionId)
        val jarFile = File(verDir, "$versionId.jar")
        val jsonFile = File(verDir, "$versionId.json")

        if (!jarFile.exists() || jarFile.length() < 1000) return false
        if (!jsonFile.exists()) return false

        try {
            val pkg = json.decodeFromString<VersionPackage>(jsonFile.readText())

            // 1) Проверка assets. assetIndex id — это имя JSON-файла индекса.
            val assetIdxId = pkg.assets ?: pkg.assetIndex?.id ?: pkg.id
            val assetIdxFile = File(indexesDir, assetIdxId + ".json")
            if (!assetIdxFile.exists() || assetIdxFile.length() < 10) return false

            // Выборочно проверяем около 15 ассетов с равным шагом (шаг не меньше 1)
            try {
                val idxPkg = json.decodeFromString<AssetIndex>(assetIdxFile.readText())
                val allAssets = idxPkg.objects.values.toList()
                if (allAssets.isNotEmpty()) {
                    val sampleSize = 15
                    // Example: 3000 assets give step 200 and indices 0, 200, …, 2800, which is 15
                    // checks. With 20 assets, 20/15 is 1, so all 20 are checked. With 30 assets
                    // the step is 2, which again gives 15 checks.
                    val step = (allAssets.size / sampleSize).coerceAtLeast(1)
                    for (i in allAssets.indices step step) {
                        val a = allAssets[i]
                        val prefix = a.hash.take(2)
                        val fp = File(objectsDir, "$prefix/${a.hash}")
                        // Only existence and exact byte length are compared; the hash is used to
                        // build the path, not checked against the content.
                        if (!fp.exists() || fp.length() != a.size) return false
                    }
                }
            } catch (e: Exception) {
                // An unreadable or malformed index counts as not installed.
                return false
            }

            // 2) Java runtime для этой версии
            val javaExec = getJavaExecutableForVersion(pkg)
            // getJavaExecutableForVersion can return a path that does not exist, so existence is
            // checked here as well as executability.
            if (javaExec == null || !javaExec.exists() || !javaExec.canExecute()) return false

            // 3) Быстрая выборочная проверка библиотек (не все, чтобы не тормозить запуск).
            var checked = 0
            for (lib in pkg.libraries) {
                if (!isAllowedByRules(lib.rules)) continue
                val libFile = getLibraryFile(lib) ?: continue
                if (!libFile.exists()) return false
                checked++
                if (checked >= 5) break
            }

            // 4) Forge modules
            for (modPath in getRequiredForgeModulePaths(pkg)) {
                val f = File(librariesDir, modPath)
                if (!f.exists() || f.length() < 10) return false
            }

            return true
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * A javaVersion in the JSON always wins; otherwise the version id prefix decides. Examples:
     * "1.20.4" gives 17, "1.20.6" gives 21, and "1.20.5-pre1" fails toIntOrNull and becomes 0,
     * giving 17. "1.20" has no trailing dot, so it falls to the later branch and also gives 17.
     * "1.16.5" and ids like snapshots give 8.
     */
    fun getRequiredMajorJavaVersion(pkg: VersionPackage): Int {
        pkg.javaVersion?.let { return it.majorVersion }
        val v = pkg.id
        return when {
            v.startsWith("1.20.") -> {
                val minor = v.removePrefix("1.20.").toIntOrNull() ?: 0
                if (minor >= 5) 21 else 17
            }
            v.startsWith("1.21") || v.startsWith("26.") -> 21
            v.startsWith("1.18") || v.startsWith("1.19") || v.startsWith("1.20") -> 17
            v.startsWith("1.17") -> 16
            else -> 8
        }
    }

    fun getJavaExecutableForVersion(pkg: VersionPackage): File? {
        val reqMajor = getRequiredMajorJavaVersion(pkg)
        // An explicit component from the JSON wins. Otherwise: 25 and above gives epsilon, 21
        // delta, 17 gamma and 16 alpha. Other majors above 8 (for example 18 or 22) give "java-N",
        // and 8 or lower gives jre-legacy.
        val component = pkg.javaVersion?.component ?: when {
            reqMajor >= 25 -> "java-runtime-epsilon"
            reqMajor == 21 -> "java-runtime-delta"
            reqMajor == 17 -> "java-runtime-gamma"
            reqMajor == 16 -> "java-runtime-alpha"
            reqMajor > 8 -> "java-$reqMajor"
            else -> "jre-legacy"
        }
        // On Windows javaw.exe (no console window) is tried before java.exe. Elsewhere both names
        // are "java", so the candidate pairs repeat.
        val exeName = if (isWindows) "javaw.exe" else "java"
        val consoleExeName = if (isWindows) "java.exe" else "java"

        // The component folder is tried before the generic java-N folder, and the first usable
        // match is returned.
        val candidates = listOf(File(runtimeDir, "$component/bin/$exeName"),
            File(runtimeDir, "$component/bin/$consoleExeName"),
            File(runtimeDir, "java-$reqMajor/bin/$exeName"),
            File(runtimeDir, "java-$reqMajor/bin/$consoleExeName"))
        for (c in candidates) {
            // On Windows existence alone is enough; elsewhere the file must also be executable.
            if (c.exists() && (isWindows || c.canExecute())) return c
        }

        // На Windows ищем встроенный runtime: сначала рядом с приложением (или в user.dir), затем в <dataDir>/runtime/bin
        if (isWindows && reqMajor <= 21) {
            val selfLocation = try {
                // When the code runs from a jar, the location is that file and its parent is the
                // app folder. A class folder, or any exception here, falls back to user.dir.
                File(MinecraftDownloadService::class.java.protectionDomain.codeSource.location.toURI())
            } catch (e: Exception) {
                null
            }
            val appDir = if (selfLocation != null && selfLocation.isFile) selfLocation.parentFile else File(System.getProperty("user.dir"))
            val listOfPaths = listOf<File>(File(appDir, "runtime/bin/javaw.exe"), File(appDir, "runtime/bin/java.exe"), File(ConfigService.dataDir, "runtime/bin/javaw.exe"), File(ConfigService.dataDir, "runtime/bin/java.exe"))
            for (bundled in listOfPaths) {
                if (bundled.exists()) return bundled
            }
        }

        // Fixed system paths are tried only for majors 8, 17 and 21. For 21 the generic
        // /usr/bin/java is accepted by path alone.
        if (!isWindows) {
            if (reqMajor == 8) {
                val sysJava8 = File("/usr/lib/jvm/java-8-openjdk/bin/java")
                if (sysJava8.exists() && sysJava8.canExecute()) return sysJava8
            } else if (reqMajor == 17) {
                val sysJava17 = File("/usr/lib/jvm/java-17-openjdk/bin/java")
                if (sysJava17.exists() && sysJava17.canExecute()) return sysJava17
            } else if (reqMajor == 21) {
                val sysJava = File("/usr/bin/java")
                if (sysJava.exists() && sysJava.canExecute()) return sysJava
            }
        }

        // The expected runtime path is returned even when absent, so this method never returns
        // null and callers must test exists(), as downloadVersion does before fetching a runtime.
        return File(runtimeDir, "$component/bin/$exeName")
    }

    /**
     * Проверка rules (ОС, архитектура) с учётом активных features.
     */
    fun isAllowedByRules(
        rules: List<RuleItem>?,
        activeFeatures: Map<String, Boolean> = emptyMap()
    ): Boolean {
        // Null or empty rules allow the library. Otherwise the last matching rule decides, and no
        // match means false. Example on Linux: [allow, disallow os=osx] ends true, while [allow
        // os=windows] ends false.
        if (rules.isNullOrEmpty()) return true
        // Any non-Windows host is reported as "linux", so rules naming other OSes never match
        // here.
        val os =
            if (isWindows) "windows" else "linux"
        val archRaw = System.getProperty("os.arch").lowercase()
        // Examples: "amd64" contains "64" and becomes x86_64; "aarch64" becomes arm64; "x86" and
        // "i386" become x86.
        val arch = when {
            // Arm is tested first, so "aarch64" and "arm64" are not taken for x86_64.
            archRaw.contains("arm") || archRaw.contains("aarch") -> "arm64"
            archRaw.contains("64") -> "x86_64"
            else -> "x86"
        }
        var allowed = false
        for (rule in rules) {
            // A rule with no os block matches any host, and an os block with no name matches any
            // OS name.
            val osMatch = rule.os?.let { r ->
                val osNameMatch =
                    r.name == null || r.name == os || (os == "windows" && r.name == "windows")
                // A rule arch that differs from the host arch still matches only on an x86_64 host
                // when the rule says "amd64" or "x86_64". A rule arch of "x86" on an x86_64 host
                // does not match.
                val osArchMatch = if (r.arch != null && r.arch != arch) {
                    arch == "x86_64" && (r.arch == "amd64" || r.arch == "x86_64")
                } else true
                osNameMatch && osArchMatch
            } ?: true
            // Each listed feature must equal its entry in activeFeatures. A missing key reads as
            // null and fails, so with the default empty map any rule that requires a feature never
            // matches.
            val featureMatch = rule.features?.let { inner ->
                if (inner.isEmpty()) true
                else inner.all { (key, value) -> activeFeatures[key] == value }
            } ?: true
            // Any action other than "allow" sets false; rules that do not match leave the earlier
            // result unchanged.
            if (osMatch && featureMatch) allowed = (rule.action == "allow")
        }
        return allowed
    }

    // MARK: - Forge modules, libraries, repair/download


    private fun getRequiredForgeModulePaths(pkg: VersionPackage): List<String> {
        val result = java.util.ArrayList<String>()
        // No fmlloader library means an empty list, so vanilla versions get no module checks or
        // downloads.
        val fmlLoaderLib = pkg.libraries.firstOrNull { it.name.startsWith("net.minecraftforge:fmlloader:") } ?: return result
        // Example: "net.minecraftforge:fmlloader:1.20.1-47.2.0" gives ver "1.20.1-47.2.0" and
        // paths like "net/minecraftforge/fmlcore/1.20.1-47.2.0/fmlcore-1.20.1-47.2.0.jar".
        val ver = fmlLoaderLib.name.substringAfter("net.minecraftforge:fmlloader:").substringBefore(":").trim()
        if (ver.isBlank()) return result
        for (mod in listOf("fmlcore", "javafmllanguage", "lowcodelanguage", "mclanguage")) {
            result.add("net/minecraftforge/$mod/$ver/$mod-$ver.jar")
        }
        return result
    }

    /**
     * Resolves the actual local file for a library.
     * Works for both Mojang-style libraries (with downloads.artifact.path) and
     * libraries without downloads, whose path is computed from the name.
     */
    fun getLibraryFile(lib: LibraryItem): File? {
        // Prefer explicit artifact path. Otherwise derive the path from the maven coordinates.
        val path = lib.downloads?.artifact?.path ?: run {
            // Example: "org.lwjgl:lwjgl:3.3.1:natives-linux" becomes
            // "org/lwjgl/lwjgl/3.3.1/lwjgl-3.3.1-natives-linux.jar". Parts after the fourth are
            // ignored.
            val parts = lib.name.split(":")
            // This return leaves getLibraryFile itself with null, not just the run block.
            if (parts.size < 3) return null
            val groupPrefix = parts[0].replace('.', '/')
            val artifactId = parts[1]
            val version = parts[2]
            val classifier = if (parts.size > 3) "-${parts[3]}" else ""
            "$groupPrefix/$artifactId/$version/$artifactId-$version$classifier.jar"
        }
        return File(librariesDir, path)
    }

    /**
     * Runs repairVersionDownload on the IO dispatcher; by default it is never cancelled.
     */
    suspend fun repairVersion(
        versionId: String,
        onProgress: (Float, String) -> Unit,
        isCancelled: () -> Boolean = { false }
    ): Boolean = withContext(Dispatchers.IO) {
        repairVersionDownload(versionId, onProgress, isCancelled)
    }

    /**
     * Progress bands: 0.02 manifest, 0.08 client, 0.15–0.50 libraries, 0.52 asset index, 0.86–0.99
     * Java, 1.0 done. Cancellation or any uncaught exception returns false. Library, native, Forge
     * module and logging download failures are swallowed, but a failed asset object makes the
     * result false.
     */
    suspend fun downloadVersion(
        versionId: String,
        onProgress: (Float, String) -> Unit,
        isCancelled: () -> Boolean
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            onProgress(0.02f, "Получение манифеста версии $versionId...")
            val verDir = File(versionsDir, versionId).apply { mkdirs() }
            val verJsonFile = File(verDir, "$versionId.json")

            // A version JSON under 100 bytes counts as missing and is fetched again.
            if (!verJsonFile.exists() || verJsonFile.length() < 100) {
                // The URL comes from MinecraftVersionService's list first. Only if that has no
                // entry is Mojang's manifest fetched and searched by id.
                val versionUrl = MinecraftVersionService.getVersions().find { it.id == versionId }?.url
                    ?: run {
                        val text = URI("https://launchermeta.mojang.com/mc/game/version_manifest_v2.json").toURL().readText()
                        // The OrNull helpers turn any missing or wrongly typed level into null,
                        // which ends in the exception below.
                        json.parseToJsonElement(text).jsonObjectOrNull()?.get("versions")?.jsonArrayOrNull()?.find {
                            it.jsonObjectOrNull()?.get("id")?.jsonPrimitive?.content == versionId
                        }?.jsonObjectOrNull()?.get("url")?.jsonPrimitive?.content
                    }
                
                if (versionUrl.isNullOrBlank()) throw IllegalStateException("Не удалось найти ссылку на версию $versionId в манифесте Mojang")
                downloadFile(versionUrl, verJsonFile)
            }

            // Cancellation is checked between stages and returns false with no cleanup; files
            // already written stay for the next run.
            if (isCancelled()) return@withContext false
            val pkg = json.decodeFromString<VersionPackage>(verJsonFile.readText())

            onProgress(0.08f, "Скачивание клиента игры ($versionId.jar)...")
            val clientJar = File(verDir, "$versionId.jar")
            // The jar is fetched only when the JSON gives a client URL and the existing jar is
            // missing or under 1000 bytes.
            pkg.downloads?.client?.url?.let { url ->
                if (!clientJar.exists() || clientJar.length() < 1000) {
                    downloadFile(url, clientJar)
                }
            }

            if (isCancelled()) return@withContext false
            val libs = pkg.libraries.filter { lib ->
                isAllowedByRules(lib.rules)
            }
            val nativesDir = File(verDir, "natives").apply { mkdirs() }
            
            // coerceAtLeast(1) avoids dividing by zero. Example: 40 libraries at i = 20 give 0.15
            // + 0.5 × 0.35 = 0.325.
            val totalLibs = libs.size.coerceAtLeast(1)
            for ((i, lib) in libs.withIndex()) {
                if (isCancelled()) return@withContext false
                val pct = 0.15f + (i.toFloat() / totalLibs) * 0.35f
                onProgress(pct, "Загрузка библиотек... (${i + 1}/$totalLibs)")

                val art = lib.downloads?.artifact
                val libFile = getLibraryFile(lib)
                
                // The artifact URL is used when non-blank. Otherwise the library's base url is
                // joined with its path under librariesDir using forward slashes; the trailing
                // slash is trimmed so the join has one separator.
                val downloadUrl = art?.url?.takeIf { it.isNotBlank() } ?: (lib.url?.let { bUrl ->
                    if (libFile != null) {
                        "${bUrl.trimEnd('/')}/${libFile.relativeTo(librariesDir).invariantSeparatorsPath}"
                    } else null
                })

                if (downloadUrl != null && libFile != null) {
                    // A file under 10 bytes counts as missing. Download errors are swallowed, so a
                    // missing library does not fail this method.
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
                // The natives map gives the classifier for this OS, and its literal ${arch}
                // placeholder becomes "64". Example: "natives-windows-${arch}" becomes
                // "natives-windows-64".
                val nativeClassifier = lib.natives?.get(nativeOsKey)?.replace("\${arch}", "64")
                // When the natives map gives nothing usable, fixed classifier names are tried in
                // order for the current OS.
                val nativeArt = (if (nativeClassifier != null) lib.downloads?.classifiers?.get(nativeClassifier) else null)
                    ?: (if (isWindows) lib.downloads?.classifiers?.get("natives-windows") 
                        ?: lib.downloads?.classifiers?.get("natives-windows-64")
                        ?: lib.downloads?.classifiers?.get("natives-windows-x86_64") 
                    else lib.downloads?.classifiers?.get("natives-linux") 
                        ?: lib.downloads?.classifiers?.get("natives-linux-64"))

                val nativeUrl = nativeArt?.url
                if (nativeArt != null && !nativeUrl.isNullOrBlank()) {
                    // Without an artifact path, the jar is stored at the libraries root under the
                    // library name with colons replaced by underscores.
                    val nativeWorkPath = nativeArt.path ?: "natives-${lib.name.replace(':', '_')}.jar"
                    val nativeWorkFile = File(librariesDir, nativeWorkPath)
                    nativeWorkFile.parentFile?.mkdirs()
                    if (!nativeWorkFile.exists() || nativeWorkFile.length() < 10) {
                        try { downloadFile(nativeUrl, nativeWorkFile) } catch (e: Exception) {}
                    }
                    
                    // Unpack native libraries from the jar
                    val sharedLib = if (isWindows) ".dll" else ".so"
                    // Extraction runs on every call and overwrites earlier files. Entries are
                    // flattened to their base file name, so two entries with the same name in
                    // different folders overwrite each other. META-INF entries are skipped, and
                    // .dylib files are taken on every OS.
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
                                            // ownerOnly = false grants execute and read to all
                                            // users, not only the owner.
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
            // Modules are fetched by path from the Forge maven and failures are swallowed; a
            // missing module then makes checkVersionInstalled return false.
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
            // The index is fetched only when a URL exists and the file is missing or under 100
            // bytes.
            if (idxUrl != null && (!idxFile.exists() || idxFile.length() < 100)) {
                onProgress(0.52f, "Загрузка индекса ресурсов...")
                downloadFile(idxUrl, idxFile)
            }

            // An index of 50 bytes or less is not parsed, so the asset, virtual and legacy steps
            // are all skipped.
            if (idxFile.exists() && idxFile.length() > 50) {
                val assetIdx = json.decodeFromString<AssetIndex>(idxFile.readText())
                val objs = assetIdx.objects.entries.toList()
                val totalObjs = objs.size.coerceAtLeast(1)

                // The same existence and exact-length test as the sample check decides which
                // objects still need downloading.
                val neededObjs = objs.filter { (_, obj) ->
                    val h = obj.hash
                    val subDir = h.take(2)
                    val f = File(objectsDir, "$subDir/$h")
                    !f.exists() || f.length() != obj.size
                }
                
                val total = neededObjs.size
                if (total > 0) {
                    // The semaphore and both atomic counters are shared by every concurrent
                    // downloadAssetObject call.
                    val sem = Semaphore(8)
                    val doneCount = AtomicInteger(0)
                    val totalFailed = AtomicInteger(0)

                    // One async is started per needed object, as children of this withContext
                    // scope. If any of them throws, awaitAll rethrows and the outer catch returns
                    // false.
                    val jobs = neededObjs.map { (rPath, obj) ->
                        async(Dispatchers.IO) {
                            downloadAssetObject(isCancelled, sem, obj, rPath, totalFailed, doneCount, total, onProgress)
                        }
                    }
                    jobs.awaitAll()
                    // Unlike library failures, any counted asset failure fails the whole download.
                    if (totalFailed.get() > 0) return@withContext false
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
                        // A path outside its folder is skipped. This continue also skips the
                        // legacy copy for that object.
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
            // The file name is the config id, or "client.xml" when there is none, and it must stay
            // inside log_configs.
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
            // Java is fetched only when the resolved executable is missing. Sub-progress p maps to
            // 0.86 + p × 0.13, so p = 0.5 shows 0.925.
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
            // Any uncaught exception is printed and turned into false.
            e.printStackTrace()
            false
        }
    }

    /**
     * Both paths are made absolute and normalized before comparing, and the base itself does not
     * count as inside. Example: base virtual/x with "../y" normalizes to virtual/y, which gives
     * false.
     */
    private fun isWithinDir(base: File, file: File): Boolean {
        val basePath = base.toPath().toAbsolutePath().normalize()
        val filePath = file.toPath().toAbsolutePath().normalize()
        return filePath != basePath && filePath.startsWith(basePath)
    }

    // Загрузка Java runtime от Mojang для reqMajor (или для компонента componentOverride)
    private suspend fun downloadMojangJavaRuntime(
        reqMajor: Int,
        componentOverride: String?,
        isCancelled: () -> Boolean,
        onSubProgress: (Float, String) -> Unit
    ) {
        // Runs installMojangJavaRuntime on the IO dispatcher; note that the first two arguments
        // are passed in the opposite order.
        withContext(Dispatchers.IO) {
            installMojangJavaRuntime(componentOverride, reqMajor, onSubProgress, isCancelled)
        }
    }


    // MARK: - HTTP helpers

    @Throws(IOException::class, URISyntaxException::class)
    fun downloadFile(urlStr: String, destFile: File) {
        // Data streams into "<name>.tmp" beside the target, so the parent folder must already
        // exist, and the target is replaced only after a full read.
        val tempFile = File(destFile.parentFile, destFile.name + ".tmp")
        val url = URI(urlStr).toURL()
        val conn = (url.openConnection() as HttpURLConnection).apply {
            // In milliseconds: 5 s to connect and 7 s allowed between reads.
            connectTimeout = 5000
            readTimeout = 7000
            requestMethod = "GET"
            setRequestProperty(
                "User-Agent",
                "MeLauncher/1.0 (Linux; x86_64)"
            )
            setRequestProperty("Connection", "keep-alive")
        }
        // Only 2xx statuses are written. Any other status deletes the temp file and throws a
        // RuntimeException naming the code and URL.
        if (conn.responseCode in 200..299) {
            conn.inputStream.use { input ->
                tempFile.outputStream().use { output ->
                    val buffer = ByteArray(16384)
                    var bytesRead: Int
                    while (input.read(buffer).also { bytesRead = it } != -1) {
                        output.write(buffer, 0, bytesRead)
                    }
                }
            }
            // The old target is deleted first because File.renameTo can fail when the destination
            // exists; a failed rename throws IOException.
            if (destFile.exists()) destFile.delete()
            if (!tempFile.renameTo(destFile)) throw IOException("Cannot move $tempFile to $destFile")
        } else {
            tempFile.delete()
            throw RuntimeException("HTTP ${conn.responseCode} downloading $urlStr")
        }
    }

    /**
     * A safe cast yields null for any element that is not an object, which lets call chains
     * continue with ?. instead of throwing.
     */
    internal fun JsonElement.jsonObjectOrNull(): JsonObject? =
        try {
            this as? JsonObject
        } catch (e: Exception) {
            null
        }

    /**
     * A safe cast yields null for any element that is not an array.
     */
    internal fun JsonElement.jsonArrayOrNull(): JsonArray? =
        try {
            this as? JsonArray
        } catch (e: Exception) {
            null
        }

}
