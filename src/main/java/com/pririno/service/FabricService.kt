package com.pririno.service

import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Java runtime of a new modpack instance: finds the Java its game version needs and fetches Mojang's runtime
 * when it is missing, reporting each step through log. Runs in the background, so it is safe to call on Main.
 */
object FabricService {
    fun detectJavaRuntime(instanceId: String, log: (String) -> Unit): Job? {
        val instance = ConfigService.config.instances.find { it.id == instanceId } ?: return null
        return CoroutineScope(Dispatchers.IO).launch {
            val versionJson = File(ConfigService.dataDir, "versions/${instance.gameVersion}/${instance.gameVersion}.json")
            // Before the version is downloaded only its id is known, which is enough for the major version.
            val pkg = runCatching { MinecraftDownloadService.json.decodeFromString<VersionPackage>(versionJson.readText()) }
                .getOrElse { VersionPackage(id = instance.gameVersion) }
            val major = MinecraftDownloadService.getRequiredMajorJavaVersion(pkg)
            MinecraftDownloadService.getJavaExecutableForVersion(pkg)?.let {
                log("Java $major: ${it.absolutePath}")
                return@launch
            }
            log("Java $major не найдена, загрузка...")
            // A failed install is reported by the line below.
            try {
                MinecraftDownloadService.installMojangJavaRuntime(pkg.javaVersion?.component, major, { _, status -> log(status) }, { false })
            } catch (e: CancellationException) { throw e } catch (_: Exception) { }
            val exe = MinecraftDownloadService.getJavaExecutableForVersion(pkg)
            log(if (exe != null) "Java $major: ${exe.absolutePath}" else "Не удалось установить Java $major")
        }
    }
}
