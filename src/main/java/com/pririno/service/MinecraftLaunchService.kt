/*
 * Starts a game instance as a separate Java process. It refreshes the account's token, reads the
 * base version JSON and, when one is present, the loader's version JSON, then builds one command
 * list in order: heap and user JVM flags, native paths, an optional auth agent, log config, the
 * version's JVM arguments or a fallback classpath, the main class, the game arguments and the
 * window options. Along the way it downloads missing loader libraries, copies the AWT native
 * library into the natives folder, syncs shared options and migration data into the instance
 * folder and, for legacy versions, starts a local resource proxy. The process runs in the instance
 * folder and is passed to the console and Discord presence services. Any exception thrown on the
 * way becomes a failed Result.
 */
package com.pririno.service

import com.pririno.model.Account
import com.pririno.model.AccountType
import com.pririno.model.Instance
import com.pririno.util.AppInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID

/**
 * Holds no state of its own except the shared Json parser; all paths, config and downloads come
 * from the other services.
 */
object MinecraftLaunchService {
    /**
     * ignoreUnknownKeys lets VersionPackage decode version JSONs that carry fields it does not
     * model; isLenient also accepts relaxed JSON syntax.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /**
     * Builds the full Java command line for an instance and starts it on the IO dispatcher. A
     * missing version, a missing Java runtime, a loader library that fails to download or a token
     * refresh failure is returned as a failed Result.
     */
    suspend fun launch(
        instance: Instance,
        account: Account,
        allocatedMemoryMb: Int = 4096,
        customJavaPath: String? = null
    ): Result<Process> = withContext(Dispatchers.IO) {
        // Everything below, including JSON decoding, downloads and process start, is inside this
        // try, so a thrown exception becomes Result.failure instead of escaping the coroutine.
        try {
            // 1. Авто-обновление токена Ely.by перед запуском
            val activeAccount = ElyByAuthService.ensureValidToken(account).getOrElse { return@withContext Result.failure(it) }

            // The returned id names the version folder that holds the loader JSON; when it equals
            // gameVersion, the instance is treated as vanilla.
            val effectiveVerId = ModLoaderService.getLoaderVersionId(
                instance.gameVersion,
                instance.loader,
                instance.loaderVersion
            )

            // The base version folder is needed even with a loader: its JSON picks the Java
            // runtime and supplies the base libraries, and its jar is the client.
            val baseVerDir = File(MinecraftDownloadService.versionsDir, instance.gameVersion)
            val baseJsonFile = File(baseVerDir, "${instance.gameVersion}.json")
            val clientJar = File(baseVerDir, "${instance.gameVersion}.jar")

            // Only the base files are checked here; a missing loader JSON is not an error and
            // falls back further down.
            if (!baseJsonFile.exists() || !clientJar.exists()) {
                return@withContext Result.failure(IllegalStateException("Версия ${instance.gameVersion} не скачана!"))
            }

            // The base package is decoded first, so a corrupt base JSON throws and ends in the
            // catch below.
            val basePkg = json.decodeFromString<VersionPackage>(baseJsonFile.readText())

            // Пакет и папка лоадера; если JSON лоадера нет — используется базовая версия
            val (loaderPkg, loaderDir) = if (effectiveVerId != instance.gameVersion) {
                // When a loader JSON exists, loaderPkg supplies the main class, logging, JVM
                // arguments and version id; otherwise both values point back to the base package
                // and the launch proceeds as vanilla.
                val versionDir = File(MinecraftDownloadService.versionsDir, effectiveVerId)
                val loaderJsonFile = File(versionDir, "$effectiveVerId.json")
                if (loaderJsonFile.exists()) {
                    Pair(json.decodeFromString<VersionPackage>(loaderJsonFile.readText()), versionDir)
                } else {
                    Pair(basePkg, baseVerDir)
                }
            } else {
                Pair(basePkg, baseVerDir)
            }

            // 2. Выбор Java: пользовательский путь, если он задан и существует, иначе runtime под версию
            val javaExe = if (!customJavaPath.isNullOrBlank() && File(customJavaPath).exists()) {
                File(customJavaPath)
            } else {
                // The runtime is picked from the base package, not from the loader package.
                MinecraftDownloadService.getJavaExecutableForVersion(basePkg)
            }

            // A null or missing executable is reported with the game version in the message.
            if (javaExe == null || !javaExe.exists()) {
                return@withContext Result.failure(IllegalStateException("Не найден подходящий Java Runtime для версии ${instance.gameVersion}!"))
            }
            // The second argument false sets the execute bit for all users, not just the owner, so
            // a runtime unpacked without permission bits can still be started.
            javaExe.setExecutable(true, false)

            // Each instance gets its own folder named by its id; it becomes the game directory and
            // the process working directory.
            val instanceDir = File(ConfigService.instancesDir, instance.id)
            instanceDir.mkdirs()

            // Natives sit under the base version folder, so every instance of the same game
            // version shares one natives folder.
            val nativesDir = File(baseVerDir, "natives")
            nativesDir.mkdirs()

            val assetsDir = MinecraftDownloadService.assetsDir
            // The index id resolves in order: the assets field, then assetIndex.id, then the
            // version id, so a JSON with neither field still yields a name.
            val assetIndexId = basePkg.assets ?: basePkg.assetIndex?.id ?: basePkg.id

            // 3. Сборка Classpath (исключаем дублирующиеся библиотеки)
            val cpFiles = mutableListOf<File>()
            
            // Сначала только новые библиотеки (если loader != vanilla)
            if (loaderPkg != basePkg) {
                // Loader libraries are added before the base ones so they come first on the
                // classpath; duplicates are matched by file path, not by artifact name.
                for (lib in loaderPkg.libraries) {
                    if (MinecraftDownloadService.isAllowedByRules(lib.rules)) {
                        // libFile can be null, and such a library is skipped entirely.
                        val libFile = MinecraftDownloadService.getLibraryFile(lib)
                        // ПРОАКТИВНАЯ ПРОВЕРКА: Если файла нет или он битый (менее 10 байт), пытаемся докачать прямо сейчас!
                        if (libFile != null && (!libFile.exists() || libFile.length() < 10)) {
                            // The artifact URL is preferred; otherwise the repository base from
                            // lib.url is joined with the file's path under the libraries folder,
                            // e.g. base "repo/" and file org/a/b.jar give "repo/org/a/b.jar".
                            val url = lib.downloads?.artifact?.url?.takeIf { it.isNotBlank() }
                                ?: lib.url?.let { "${it.trimEnd('/')}/${libFile.relativeTo(MinecraftDownloadService.librariesDir).invariantSeparatorsPath}" }
                            
                            if (url != null) {
                                libFile.parentFile?.mkdirs()
                                // The download result is not checked here; the existence test
                                // below decides whether the file goes on the classpath.
                                MinecraftDownloadService.downloadFile(url, libFile)
                            }
                        }
                        if (libFile != null && libFile.exists() && !cpFiles.contains(libFile)) {
                            cpFiles.add(libFile)
                        }
                    }
                }
            }
            
            // Добавляем базовые (ВАНИЛЬНЫЕ) библиотеки
            for (lib in basePkg.libraries) {
                // Base libraries are never downloaded here; any that are missing on disk are left
                // off the classpath.
                if (MinecraftDownloadService.isAllowedByRules(lib.rules)) {
                    val libFile = MinecraftDownloadService.getLibraryFile(lib)
                    if (libFile != null && libFile.exists() && !cpFiles.contains(libFile)) {
                        cpFiles.add(libFile)
                    }
                }
            }

            // Сам client.jar: при запуске через BootstrapLauncher в classpath не добавляется
            val usesBootstrapLauncher = loaderPkg.mainClass.contains("bootstraplauncher", ignoreCase = true)
            // When the main class contains "bootstraplauncher" (any case), the loader loads the
            // client itself and the jar is left out.
            if (!usesBootstrapLauncher) {
                cpFiles.add(clientJar)
            }
            // Absolute paths are joined with the platform separator, ";" on Windows and ":"
            // elsewhere.
            val classPathString = cpFiles.joinToString(File.pathSeparator) { it.absolutePath }

            val cmd = mutableListOf<String>()
            cmd.add(javaExe.absolutePath)
            // Xmx comes from the parameter, 4096 MB by default; Xms is always 512M whatever that
            // value is.
            cmd.add("-Xmx${allocatedMemoryMb}M")
            cmd.add("-Xms512M")
            cmd.add("-Djava.util.Arrays.useLegacyMergeSort=true")

            // 4. Пользовательские JVM-аргументы из конфига (без дублей)
            val customJvmArgs = ConfigService.config.jvmArgs.trim()
            if (customJvmArgs.isNotBlank()) {
                // The config string is split on whitespace, so a quoted value with spaces becomes
                // separate tokens; only exact duplicates of tokens already in cmd are dropped, so
                // a different -Xmx is still appended.
                customJvmArgs.split(Regex("\\s+")).forEach { arg ->
                    if (arg.isNotBlank() && !cmd.contains(arg)) {
                        cmd.add(arg)
                    }
                }
            }

            // --- Пути к нативным библиотекам ---
            cmd.add("-Dawt.app.class=minecraft")
            cmd.add("-Dsun.java.command=Minecraft")
            // The same natives path is given under the LWJGL, JNA and JInput property names, so
            // each library looks in one folder.
            cmd.add("-Dorg.lwjgl.librarypath=${nativesDir.absolutePath}")
            cmd.add("-Djna.boot.library.path=${nativesDir.absolutePath}")
            cmd.add("-Dnet.java.games.input.librarypath=${nativesDir.absolutePath}")
            
            // This JInput flag is passed only on non-Windows systems.
            if (!MinecraftDownloadService.isWindows) {
                // Отключаем плагин JInput по умолчанию
                cmd.add("-Dnet.java.games.input.useDefaultPlugin=false")
            }

            // --- Копирование libjawt из runtime Java в папку natives ---
            // (на Windows вместо libjawt.so копируется jawt.dll)
            if (!MinecraftDownloadService.isWindows) {
                // The copy runs only when the target is missing, so in practice it happens once
                // per natives folder.
                val jawtTarget = File(nativesDir, "libjawt.so")
                if (!jawtTarget.exists()) {
                    // The search walks the whole tree two levels above the executable, which is
                    // the runtime root when java sits in bin; the first match wins.
                    val jawtSource = javaExe.parentFile?.parentFile?.walkTopDown()?.find { it.name == "libjawt.so" }
                    if (jawtSource != null && jawtSource.exists()) {
                        try {
                            // A failed copy is ignored and the launch goes on without the file.
                            Files.copy(jawtSource.toPath(), jawtTarget.toPath(), StandardCopyOption.REPLACE_EXISTING)
                        } catch (e: Exception) {
                            // Пропускаем, если скопировать не вышло
                        }
                    }
                }
            } else {
                // Same step for Windows, but the name match ignores case.
                val jawtTarget = File(nativesDir, "jawt.dll")
                if (!jawtTarget.exists()) {
                    // Ищем jawt.dll в папке runtime Java (игнорируя регистр)
                    val jawtSource = javaExe.parentFile?.parentFile?.walkTopDown()?.find { it.name.equals("jawt.dll", ignoreCase = true) }
                    if (jawtSource != null && jawtSource.exists()) {
                        try {
                            Files.copy(jawtSource.toPath(), jawtTarget.toPath(), StandardCopyOption.REPLACE_EXISTING)
                        } catch (e: Exception) {
                            // Пропускаем, если скопировать не вышло
                        }
                    }
                }
            }

            // 5. Скачиваем и прокидываем агент Ely.by (authlib-injector), если аккаунт Ely.by
            if (activeAccount.type == AccountType.ELY_BY) {
                // If the injector jar cannot be obtained, the Ely.by account still launches, only
                // without the agent.
                val injectorJar = MinecraftDownloadService.ensureAuthlibInjector()
                if (injectorJar != null && injectorJar.exists()) {
                    // The agent takes its API root after "=", in the form -javaagent:jar=url.
                    cmd.add("-javaagent:${injectorJar.absolutePath}=https://account.ely.by/api/authlib-injector")
                }
            }

            // 5.5. Синхронизация общих настроек в папку инстанса
            SharedOptionsService.syncToInstance(instanceDir, instance.gameVersion)

            // 5.6. Синхронизация данных миграции лаунчера в папку инстанса
            LauncherMigrationService.syncToInstance(instanceDir)

            // 6. ОБРАБОТКА LEGACY-СТИЛЯ АССЕТОВ И ИКОНОК (ПРОКСИ РЕСУРСОВ)
            val legacyVirtualDir = File(assetsDir, "virtual/legacy")
            // The asset folder passed as game_assets is chosen in order: a non-empty
            // virtual/<indexId>, then virtual/legacy if it exists (even if empty), then the assets
            // root.
            val targetVirtualDir = File(assetsDir, "virtual/$assetIndexId")
            val finalAssetsDir = if (targetVirtualDir.exists() && targetVirtualDir.list()?.isNotEmpty() == true) {
                targetVirtualDir
            } else if (legacyVirtualDir.exists()) {
                legacyVirtualDir
            } else {
                assetsDir
            }

            // Legacy handling depends on both the game version and the resolved asset index id.
            val isLegacy = LegacyResourceService.isLegacyVersion(instance.gameVersion, assetIndexId)
            // Icons and resources are prepared before the proxy starts, and the proxy's port is
            // only known after startProxy returns.
            if (isLegacy) {
                LegacyResourceService.ensureIconFiles(assetsDir, finalAssetsDir, instanceDir)
                LegacyResourceService.prepareResources(instanceDir, assetsDir, assetIndexId)
                val proxyPort = LegacyResourceService.startProxy(assetsDir, instanceDir, assetIndexId)
                // The game's HTTP traffic goes through the local proxy on that port; connect and
                // read timeouts are 5000 ms each.
                cmd.add("-Dhttp.proxyHost=127.0.0.1")
                cmd.add("-Dhttp.proxyPort=$proxyPort")
                cmd.add("-Dsun.net.client.defaultConnectTimeout=5000")
                cmd.add("-Dsun.net.client.defaultReadTimeout=5000")
            }

            // 7. Логирование Log4j (PatternLayout fix)
            val logging = loaderPkg.logging
            // Logging is read from the loader package; when no loader JSON exists, that is the
            // base package.
            if (logging != null) {
                val clientLog = logging.client
                if (clientLog != null) {
                    val logId = clientLog.file?.id
                    if (logId != null) {
                        // The cleaned copy sits next to the original with a clean_ prefix and is
                        // rewritten on every launch.
                        val origXml = File(assetsDir, "log_configs/$logId")
                        val cleanXml = File(assetsDir, "log_configs/clean_$logId")
                        if (origXml.exists()) {
                            try {
                                val content = origXml.readText()
                                // Both spellings of the self-closing LegacyXMLLayout tag become a
                                // plain PatternLayout; content without the tag is written out
                                // unchanged.
                                val newContent = if (content.contains("LegacyXMLLayout")) {
                                    content.replace("<LegacyXMLLayout />", "<PatternLayout pattern=\"[%d{HH:mm:ss}] [%t/%level]: %msg%n\" />")
                                           .replace("<LegacyXMLLayout/>", "<PatternLayout pattern=\"[%d{HH:mm:ss}] [%t/%level]: %msg%n\" />")
                                } else {
                                    content
                                }
                                cleanXml.writeText(newContent)
                            } catch (e: Exception) {}
                        }
                        // If writing the cleaned copy failed and no earlier copy exists, the
                        // original config is used.
                        val finalLogPath = if (cleanXml.exists()) cleanXml.absolutePath else origXml.absolutePath
                        if (File(finalLogPath).exists()) {
                            // Without an argument template from the JSON, the standard log4j
                            // property is used; ${path} is replaced with the chosen file.
                            val arg = clientLog.argument ?: "-Dlog4j.configurationFile=\${path}"
                            cmd.add(arg.replace("\${path}", finalLogPath))
                        }
                    }
                }
            }

            // 8. JVM-аргументы из JSON версии
            // Если JVM-аргументов в файле нет, library path и classpath добавляются вручную
            val jvmTokenMap = mapOf(
                "natives_directory" to nativesDir.absolutePath,
                "launcher_name" to "MeLauncher",
                "launcher_version" to AppInfo.VERSION,
                "classpath" to classPathString,
                "classpath_separator" to File.pathSeparator,
                "library_directory" to MinecraftDownloadService.librariesDir.absolutePath,
                "version_name" to effectiveVerId
            )

            // The version's own JVM arguments are used when present; otherwise the fixed library
            // path and -cp in the else branch are added.
            val modernJvmArgs = loaderPkg.arguments?.jvm
            if (!modernJvmArgs.isNullOrEmpty()) {
                var hasCpArg = false
                var hasLibPathArg = false

                for (element in modernJvmArgs) {
                    if (element is JsonPrimitive) {
                        val expanded = expandToken(element.content, jvmTokenMap)
                        if (expanded.isNotBlank()) {
                            // Only plain string entries can set hasCpArg; rule-based entries are
                            // checked only for the library path.
                            if (expanded == "-cp" || expanded.startsWith("-Djava.class.path")) {
                                hasCpArg = true
                            }
                            if (expanded.startsWith("-Djava.library.path")) {
                                hasLibPathArg = true
                            }
                            cmd.add(expanded)
                        }
                    } else if (element is JsonObject) {
                        // Rules that fail to decode become null, and that null is passed to
                        // isAllowedByRules unchanged.
                        val rules = try { 
                            element["rules"]?.let { json.decodeFromJsonElement(kotlinx.serialization.builtins.ListSerializer(RuleItem.serializer()), it) }
                        } catch (e: Exception) { null }
                        if (MinecraftDownloadService.isAllowedByRules(rules)) {
                            // A value can be a single string or an array of strings; array items
                            // that are not primitives are skipped.
                            val valElement = element["value"]
                            if (valElement is JsonPrimitive) {
                                val expanded = expandToken(valElement.content, jvmTokenMap)
                                if (expanded.startsWith("-Djava.library.path")) {
                                    hasLibPathArg = true
                                }
                                cmd.add(expanded)
                            } else if (valElement is JsonArray) {
                                for (item in valElement) {
                                    item.jsonPrimitiveOrNull()?.content?.let {
                                        val expanded = expandToken(it, jvmTokenMap)
                                        if (expanded.startsWith("-Djava.library.path")) {
                                            hasLibPathArg = true
                                        }
                                        cmd.add(expanded)
                                    }
                                }
                            }
                        }
                    }
                }

                // These fallbacks make sure the natives path and classpath are passed even when
                // the version's JVM arguments omit them.
                if (!hasLibPathArg) {
                    cmd.add("-Djava.library.path=${nativesDir.absolutePath}")
                }
                if (!hasCpArg) {
                    cmd.add("-cp")
                    cmd.add(classPathString)
                }
            } else {
                // Fallback задавания класспата
                cmd.add("-Djava.library.path=${nativesDir.absolutePath}")
                cmd.add("-cp")
                cmd.add(classPathString)
            }

            // 9. Основная точка входа
            cmd.add(loaderPkg.mainClass)

            // 10. Парсим аргументы игры (с учётом правил ОС)
            val playerUuid = if (activeAccount.type == AccountType.OFFLINE) {
                // Offline players get a name-based UUID from "OfflinePlayer:" plus the username,
                // so the same name always gets the same UUID.
                UUID.nameUUIDFromBytes("OfflinePlayer:${activeAccount.username}".toByteArray()).toString()
            } else activeAccount.uuid

            // A missing access token becomes "0" both for auth_access_token and auth_session.
            val tokenMap = mapOf(
                "auth_player_name" to activeAccount.username,
                "version_name" to loaderPkg.id,
                "game_directory" to instanceDir.absolutePath,
                "assets_root" to assetsDir.absolutePath,
                "assets_index_name" to assetIndexId,
                "auth_uuid" to playerUuid,
                "auth_access_token" to (activeAccount.accessToken ?: "0"),
                "user_type" to "mojang",
                "version_type" to loaderPkg.type,
                "clientid" to "0",
                "auth_xuid" to "0",
                "user_properties" to "{}",
                "auth_session" to (activeAccount.accessToken ?: "0"),
                "game_assets" to finalAssetsDir.absolutePath
            )

            // With a loader, the base game arguments come first and the loader's follow, because a
            // loader JSON may list only its extra arguments.
            val modernGameArgs = mutableListOf<JsonElement>()
            if (loaderPkg != basePkg) {
                basePkg.arguments?.game?.let { modernGameArgs.addAll(it) }
            }
            loaderPkg.arguments?.game?.let { modernGameArgs.addAll(it) }

            // The order is: modern argument lists, then the single minecraftArguments string, then
            // a fixed legacy set.
            if (modernGameArgs.isNotEmpty()) {
                for (element in modernGameArgs) {
                    if (element is JsonPrimitive) {
                        // Plain entries that expand to blank are dropped, while values from rule
                        // objects are added even when blank.
                        val expanded = expandToken(element.content, tokenMap)
                        if (expanded.isNotBlank()) {
                            cmd.add(expanded)
                        }
                    } else if (element is JsonObject) {
                        val rules = try { 
                            element["rules"]?.let { json.decodeFromJsonElement(kotlinx.serialization.builtins.ListSerializer(RuleItem.serializer()), it) }
                        } catch (e: Exception) { null }
                        if (MinecraftDownloadService.isAllowedByRules(rules)) {
                            val valElement = element["value"]
                            if (valElement is JsonPrimitive) {
                                cmd.add(expandToken(valElement.content, tokenMap))
                            } else if (valElement is JsonArray) {
                                for (item in valElement) {
                                    item.jsonPrimitiveOrNull()?.content?.let {
                                        cmd.add(expandToken(it, tokenMap))
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                val minecraftArgs = loaderPkg.minecraftArguments
                if (!minecraftArgs.isNullOrBlank()) {
                    // The legacy string is split on whitespace and each part is expanded on its
                    // own.
                    val parts = minecraftArgs.split(Regex("\\s+"))
                    for (part in parts) {
                        if (part.isBlank()) continue
                        cmd.add(expandToken(part, tokenMap))
                    }
                } else {
                    // Fallback legacy
                    cmd.addAll(listOf(
                        "--username", activeAccount.username,
                        "--version", loaderPkg.id,
                        "--gameDir", instanceDir.absolutePath,
                        "--assetsDir", assetsDir.absolutePath,
                        "--assetIndex", assetIndexId,
                        "--uuid", playerUuid,
                        "--accessToken", activeAccount.accessToken ?: "0",
                        "--userType", "mojang",
                        "--versionType", loaderPkg.type
                    ))
                }
            }

            // 11. Окно и разрешение
            if (ConfigService.config.startFullscreen) {
                // Each window option is added only if that flag is not already in cmd, for example
                // from the version's game arguments.
                if (!cmd.contains("--fullscreen")) {
                    cmd.add("--fullscreen")
                }
            } else {
                // Only the flag is checked; when --width is already present its value is kept and
                // the config width is ignored.
                if (!cmd.contains("--width")) {
                    cmd.add("--width")
                    cmd.add(ConfigService.config.windowWidth.toString())
                }
                if (!cmd.contains("--height")) {
                    cmd.add("--height")
                    cmd.add(ConfigService.config.windowHeight.toString())
                }
            }

            val pb = ProcessBuilder(cmd)
            // With the instance folder as working directory, relative paths the game uses resolve
            // inside it.
            pb.directory(instanceDir)
            val proc = pb.start()

            // Console capture and Discord presence are set up only after the process has started.
            GameConsoleService.attachProcess(proc, instance)
            DiscordRpcService.setPlaying(instance.name, instance.gameVersion)
            Result.success(proc)
        } catch (e: Exception) {
            // The stack trace is printed and the exception is returned to the caller, not
            // rethrown.
            e.printStackTrace()
            Result.failure(e)
        }
    }

    /**
     * Each ${key} in the map is replaced literally one after another; placeholders with no entry
     * stay as they are, e.g. "--uuid ${auth_uuid}" becomes "--uuid " plus the UUID.
     */
    private fun expandToken(template: String, tokens: Map<String, String>): String {
        var res = template
        for ((k, v) in tokens) {
            res = res.replace("\${$k}", v)
        }
        return res
    }

    /**
     * A safe cast: arrays and objects give null, so callers skip nested values instead of failing.
     */
    private fun JsonElement.jsonPrimitiveOrNull(): JsonPrimitive? {
        return try {
            this as? JsonPrimitive
        } catch (e: Exception) {
            null
        }
    }
}
