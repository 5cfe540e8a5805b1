package com.pririno.service

import com.pririno.model.Account
import com.pririno.model.AccountType
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Общие миры и серверы из папки другого лаунчера (config.externalSyncSourceDir):
 * перед запуском они копируются в папку сборки, после выхода из игры — обратно.
 */
object LauncherMigrationService {

    fun syncToInstance(instanceDir: File) {
        val source = syncSourceDir() ?: return
        syncShared(from = source, to = instanceDir)
    }

    fun syncFromInstance(instanceDir: File) {
        val source = syncSourceDir() ?: return
        syncShared(from = instanceDir, to = source)
    }

    private fun syncSourceDir(): File? {
        val cfg = ConfigService.config
        if (!cfg.syncSharedWorlds && !cfg.syncSharedServers) return null
        val dir = cfg.externalSyncSourceDir?.takeIf { it.isNotBlank() }?.let { File(it) } ?: return null
        return dir.takeIf { it.isDirectory }
    }

    private fun syncShared(from: File, to: File) {
        val cfg = ConfigService.config
        if (cfg.syncSharedWorlds) copyNewer(File(from, "saves"), File(to, "saves"))
        if (cfg.syncSharedServers) copyNewer(File(from, "servers.dat"), File(to, "servers.dat"))
    }

    // Копирует файл или дерево; файлы, которые в цели не старше источника, не трогаются.
    private fun copyNewer(src: File, dst: File) {
        if (!src.exists()) return
        src.walkTopDown().forEach { f ->
            val target = File(dst, f.relativeTo(src).path)
            if (f.isDirectory) {
                target.mkdirs()
            } else if (!target.exists() || target.lastModified() < f.lastModified()) {
                target.parentFile?.mkdirs()
                Files.copy(f.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES)
            }
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // ДРУГИЕ ЛАУНЧЕРЫ: поиск папок игры, аккаунты, перенос в сборку
    // ═══════════════════════════════════════════════════════════════

    /**
     * Стандартные папки .minecraft (домашняя, %APPDATA% на Windows, Application Support на macOS)
     * и путь, введённый вручную. Папки без данных игры не попадают в список.
     */
    fun detectSources(customPath: String? = null): List<ExternalLauncherSource> {
        val home = File(System.getProperty("user.home"))
        val dirs = mutableListOf<Pair<String, File>>()
        System.getenv("APPDATA")?.let { dirs += "Minecraft Launcher" to File(it, ".minecraft") }
        dirs += "Minecraft Launcher" to File(home, ".minecraft")
        dirs += "Minecraft Launcher" to File(home, "Library/Application Support/minecraft")
        if (!customPath.isNullOrBlank()) dirs += "Указанная папка" to File(customPath.trim())
        return dirs
            .distinctBy { it.second.absoluteFile.normalize().path }
            .mapNotNull { (name, dir) -> inspectSource(dir, name) }
    }

    fun inspectSource(dir: File, name: String = dir.name): ExternalLauncherSource? {
        if (!dir.isDirectory) return null
        val accountFiles = listOf("launcher_accounts.json", "launcher_profiles.json").map { File(dir, it) }.filter { it.isFile }
        val worldCount = worldDirs(dir).size
        val hasServersDat = File(dir, "servers.dat").isFile
        val hasResourcePacks = File(dir, "resourcepacks").list()?.isNotEmpty() == true
        val hasShaderPacks = File(dir, "shaderpacks").list()?.isNotEmpty() == true
        if (accountFiles.isEmpty() && worldCount == 0 && !hasServersDat && !hasResourcePacks && !hasShaderPacks) return null
        return ExternalLauncherSource(
            id = dir.absoluteFile.normalize().path,
            name = name,
            gameDir = dir.absoluteFile,
            accountFiles = accountFiles,
            worldCount = worldCount,
            hasServersDat = hasServersDat,
            hasResourcePacks = hasResourcePacks,
            hasShaderPacks = hasShaderPacks
        )
    }

    // Мир — папка в saves/ с level.dat.
    private fun worldDirs(gameDir: File): List<File> =
        File(gameDir, "saves").listFiles { f -> File(f, "level.dat").isFile }?.sortedBy { it.name } ?: emptyList()

    /**
     * launcher_accounts.json: accounts{…: {accessToken, minecraftProfile{id, name}, type}};
     * launcher_profiles.json: authenticationDatabase{…: {accessToken, profiles{uuid: {displayName}}}}
     * или старая форма {displayName, uuid, accessToken}. Файл, который не читается, пропускается.
     */
    fun findAccounts(source: ExternalLauncherSource): List<ImportedAccountCandidate> {
        val found = mutableListOf<ImportedAccountCandidate>()
        source.accountFiles.forEach { file ->
            val root = try { Json.parseToJsonElement(file.readText()) as? JsonObject } catch (e: Exception) { null } ?: return@forEach
            (root["accounts"] as? JsonObject)?.values?.forEach { entry ->
                val acc = entry as? JsonObject ?: return@forEach
                val profile = acc["minecraftProfile"] as? JsonObject ?: return@forEach
                val name = profile.str("name") ?: return@forEach
                val uuid = profile.str("id") ?: return@forEach
                found += ImportedAccountCandidate(name, uuid, accountType(acc), acc.str("accessToken"), source.name)
            }
            (root["authenticationDatabase"] as? JsonObject)?.forEach { (key, entry) ->
                val acc = entry as? JsonObject ?: return@forEach
                val profiles = acc["profiles"] as? JsonObject
                if (profiles != null) {
                    profiles.forEach { (uuid, p) ->
                        val name = (p as? JsonObject)?.str("displayName") ?: return@forEach
                        found += ImportedAccountCandidate(name, uuid, accountType(acc), acc.str("accessToken"), source.name)
                    }
                } else {
                    val name = acc.str("displayName") ?: return@forEach
                    found += ImportedAccountCandidate(name, acc.str("uuid") ?: key, accountType(acc), acc.str("accessToken"), source.name)
                }
            }
        }
        return found.distinctBy { it.uuid.replace("-", "").lowercase() }
    }

    private fun JsonObject.str(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content?.takeIf { it.isNotBlank() }

    // Лаунчер входит только офлайн или через Ely.by, остальные аккаунты переносятся как офлайн.
    private fun accountType(acc: JsonObject): AccountType =
        if (acc.str("type")?.contains("ely", ignoreCase = true) == true) AccountType.ELY_BY else AccountType.OFFLINE

    /** Добавляет найденный аккаунт; токен сохраняется только для Ely.by. */
    fun importAccount(candidate: ImportedAccountCandidate) {
        ConfigService.addAccount(
            Account(
                id = candidate.uuid,
                username = candidate.username,
                type = candidate.type,
                uuid = candidate.uuid,
                accessToken = candidate.accessToken.takeIf { candidate.type == AccountType.ELY_BY }
            )
        )
    }

    /**
     * Копирует данные из папки другого лаунчера в сборку. Миры, которые в сборке уже есть,
     * пропускаются, как и паки с тем же именем; servers.dat заменяется.
     */
    fun copyToInstance(
        source: ExternalLauncherSource,
        instanceId: String,
        copyWorlds: Boolean,
        copyServers: Boolean,
        copyResourcePacks: Boolean,
        copyShaderPacks: Boolean
    ): MigrationResult {
        val target = File(ConfigService.instancesDir, instanceId)
        var copiedWorlds = 0
        var skippedWorlds = 0
        if (copyWorlds) {
            worldDirs(source.gameDir).forEach { world ->
                val dst = File(target, "saves/${world.name}")
                if (dst.exists()) skippedWorlds++ else if (world.copyRecursively(dst)) copiedWorlds++
            }
        }
        val serversDat = File(source.gameDir, "servers.dat")
        val copiedServersDat = copyServers && serversDat.isFile && run {
            serversDat.copyTo(File(target, "servers.dat"), overwrite = true)
            true
        }
        val copiedResourcePacks = if (copyResourcePacks) copyMissing(File(source.gameDir, "resourcepacks"), File(target, "resourcepacks")) else 0
        val copiedShaderPacks = if (copyShaderPacks) copyMissing(File(source.gameDir, "shaderpacks"), File(target, "shaderpacks")) else 0
        return MigrationResult(copiedWorlds, skippedWorlds, copiedServersDat, copiedResourcePacks, copiedShaderPacks)
    }

    private fun copyMissing(from: File, to: File): Int =
        from.listFiles()?.count { f ->
            val dst = File(to, f.name)
            !dst.exists() && f.copyRecursively(dst)
        } ?: 0
}
