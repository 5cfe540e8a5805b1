package com.pririno.installer

import com.pririno.service.ConfigService
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Инсталлятор и деинсталлятор лаунчера.
 */
object InstallationManager {

    /**
     * Evaluated once per process; all platform branches read this value.
     */
    private val isWindows = System.getProperty("os.name").lowercase().contains("windows")

    fun isWindows() = isWindows

    fun getDefaultInstallPath(forAllUsers: Boolean): String {
        return if (isWindows) {
            if (forAllUsers) {
                val pf = System.getenv("ProgramFiles") ?: "C:\\Program Files"
                File(pf, "MeLauncher").absolutePath
            } else {
                val localAppData = System.getenv("LOCALAPPDATA") ?: File(System.getProperty("user.home"), "AppData/Local").absolutePath
                File(localAppData, "MeLauncher").absolutePath
            }
        } else {
            if (forAllUsers) {
                "/opt/MeLauncher"
            } else {
                File(System.getProperty("user.home"), ".local/share/MeLauncher").absolutePath
            }
        }
    }

    /**
     * Определяет папку установки: при необходимости добавляет подпапку MeLauncher.
     */
    fun resolveInstallDirectory(rawPath: String): File {
        val base = File(rawPath.trim())
        // Если пользователь уже явно указал папку MeLauncher, используем её напрямую
        if (base.name.equals("MeLauncher", ignoreCase = true)) return base

        // Если это корень диска (например "C:\" или "D:\"), непустая или ещё не существующая папка,
        // и там еще нет MeLauncher.jar, то добавляем подпапку MeLauncher.
        val isRoot = base.parentFile == null
        val hasFiles = base.exists() && base.isDirectory && (base.listFiles()?.isNotEmpty() == true)
        val alreadyHasJar = File(base, "MeLauncher.jar").exists()

        // A subfolder is appended for a drive root, a non-empty folder or a path that does not
        // exist yet, unless MeLauncher.jar is already there. For example, "D:\" becomes
        // "D:\MeLauncher". An existing empty folder is used as is.
        if (!alreadyHasJar && (isRoot || hasFiles || !base.exists())) {
            return File(base, "MeLauncher")
        }
        return base
    }

    /**
     * Выполнение установки приложения.
     */
    suspend fun performInstall(
        targetDir: File,
        createDesktop: Boolean,
        createStartMenu: Boolean,
        onProgress: (Float, String) -> Unit
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            onProgress(0.05f, "Подготовка директории установки...")
            if (!targetDir.exists()) {
                targetDir.mkdirs()
            }

            onProgress(0.15f, "Распаковка компонентов лаунчера...")
            val payloadZipStream = javaClass.getResourceAsStream("/payload.zip")

            val currentDir = File(System.getProperty("user.dir"))
            // Источник для копирования: папка, где лежит запущенный JAR
            val sourceJar = try { File(InstallationManager::class.java.protectionDomain.codeSource.location.toURI()) } catch (e: Exception) { null }
            // When the classes are not in a JAR (for example, a directory on the classpath), the
            // working directory is searched instead.
            val sourceDirToCopyFrom = if (sourceJar != null && sourceJar.isFile) {
                sourceJar.parentFile
            } else {
                currentDir
            }

            val appDataSourceDir = listOf(
                File(sourceDirToCopyFrom, "app_data"),
                File(currentDir, "app_data")
            ).firstOrNull { it.exists() && it.isDirectory }

            val meLauncherJar = listOf(
                File(sourceDirToCopyFrom, "MeLauncher.jar"),
                File(currentDir, "MeLauncher.jar"),
                sourceJar
            ).firstOrNull { it != null && it.exists() && it.isFile && it.name.endsWith(".jar") }

            val runtimeSrcDir = listOf(
                File(sourceDirToCopyFrom, "runtime"),
                File(currentDir, "runtime")
            ).firstOrNull { it.exists() && it.isDirectory }

            // Sources are tried in a fixed order: a launcher JAR, then the bundled payload.zip,
            // then an app_data folder, then the Gradle build JAR. If none is found, nothing is
            // copied, yet the scripts, registry entry and shortcuts are still created and success
            // is returned.
            if (meLauncherJar != null && meLauncherJar.exists()) {
                payloadZipStream?.close()
                // Копирование JAR; при переустановке в ту же папку файл уже на месте
                val targetJar = File(targetDir, "MeLauncher.jar")
                if (meLauncherJar.canonicalFile != targetJar.canonicalFile) meLauncherJar.copyTo(targetJar, overwrite = true)

                // Копируем скрипты, иконки и exe-файлы
                val filesToCopy = listOf("MeLauncher.exe", "Uninstall.exe", "icon.ico", "icon.png", "MeLauncher.cmd", "MeLauncher.vbs")
                for (name in filesToCopy) {
                    val src = listOf(
                        File(sourceDirToCopyFrom, name),
                        File(currentDir, name)
                    ).firstOrNull { it.exists() }
                    if (src != null && src.canonicalFile != File(targetDir, name).canonicalFile) {
                        src.copyTo(File(targetDir, name), overwrite = true)
                    }
                }
                val targetIco = File(targetDir, "icon.ico")
                // The bundled icon is written only when none was copied from the source folder.
                if (!targetIco.exists()) {
                    try { javaClass.getResourceAsStream("/icons/icon.ico")?.use { input -> java.io.FileOutputStream(targetIco).use { out -> input.copyTo(out) } } } catch (_: Exception) {}
                }
                val targetPng = File(targetDir, "icon.png")
                if (!targetPng.exists()) {
                    try { javaClass.getResourceAsStream("/icons/icon.png")?.use { input -> java.io.FileOutputStream(targetPng).use { out -> input.copyTo(out) } } } catch (_: Exception) {}
                }
                // Копируем JRE, если он присутствует
                if (runtimeSrcDir != null && runtimeSrcDir.exists() && runtimeSrcDir.isDirectory && runtimeSrcDir.canonicalFile != File(targetDir, "runtime").canonicalFile) {
                    copyFolderWithProgress(runtimeSrcDir, File(targetDir, "runtime")) { p ->
                        onProgress(0.15f + p * 0.55f, "Копирование Java runtime: ${(p * 100).toInt()}%")
                    }
                }
            } else if (payloadZipStream != null) {
                unzipStream(payloadZipStream, targetDir) { p ->
                    onProgress(0.15f + p * 0.55f, "Распаковка: ${(p * 100).toInt()}%")
                }
            } else if (appDataSourceDir != null && appDataSourceDir.exists()) {
                copyFolderWithProgress(appDataSourceDir, targetDir) { p ->
                    onProgress(0.15f + p * 0.55f, "Копирование файлов: ${(p * 100).toInt()}%")
                }
            } else {
                // Запасной вариант: JAR из Gradle build папки
                val localJar = File(currentDir, "build/libs/MeLauncher-1.0.0.jar")
                if (localJar.exists()) {
                    val targetJar = File(targetDir, "MeLauncher.jar")
                    localJar.copyTo(targetJar, overwrite = true)
                }
            }

            onProgress(0.75f, "Создание исполняемых файлов запуска...")
            // This runs after copying because it only extracts the EXE stub when no MeLauncher.exe
            // was copied.
            createLauncherLaunchers(targetDir)

            onProgress(0.85f, "Регистрация в системе...")
            // This must follow createLauncherLaunchers, which writes the Uninstall.cmd used when
            // there is no Uninstall.exe.
            registerUninstaller(targetDir)

            onProgress(0.9f, "Создание ярлыков...")
            // On Linux the shortcut target is the bash script named MeLauncher.
            val exeName = if (isWindows) "MeLauncher.exe" else "MeLauncher"
            if (createDesktop) {
                ShortcutService.createDesktopShortcut(targetDir, exeName)
            }
            if (createStartMenu) {
                ShortcutService.createStartMenuShortcut(targetDir, exeName)
            }

            onProgress(1.0f, "Установка успешно завершена!")
            Result.success(Unit)
        } catch (e: Exception) {
            // Any exception becomes a failure, and progress stays at the last reported value.
            Result.failure(e)
        }
    }

    private fun createLauncherLaunchers(targetDir: File) {
        if (isWindows) {
            // Запуск через javaw.exe без окна консоли
            val cmdFile = File(targetDir, "MeLauncher.cmd")
            val cmdContent = """
                @echo off
                set "DIR=%~dp0"
                if exist "%DIR%runtime\bin\javaw.exe" (
                    start "" "%DIR%runtime\bin\javaw.exe" -jar "%DIR%MeLauncher.jar"
                ) else if exist "%DIR%runtime\bin\java.exe" (
                    start "" "%DIR%runtime\bin\java.exe" -jar "%DIR%MeLauncher.jar"
                ) else (
                    start "" javaw -jar "%DIR%MeLauncher.jar"
                )
            """.trimIndent()
            // This rewrites any MeLauncher.cmd copied from the source folder. The same applies to
            // the VBS file below.
            cmdFile.writeText(cmdContent)

            // Скрипт VBS для двойного клика (запускает .cmd со скрытым окном)
            val vbsFile = File(targetDir, "MeLauncher.vbs")
            val vbsContent = """
                Set WshShell = CreateObject("WScript.Shell")
                WshShell.Run chr(34) & WshShell.CurrentDirectory & "\MeLauncher.cmd" & chr(34), 0
                Set WshShell = Nothing
            """.trimIndent()
            vbsFile.writeText(vbsContent)

            // Скрипт удаления
            val unCmd = File(targetDir, "Uninstall.cmd")
            unCmd.writeText("""
                @echo off
                set "DIR=%~dp0"
                if exist "%DIR%runtime\bin\javaw.exe" (
                    start "" "%DIR%runtime\bin\javaw.exe" -jar "%DIR%MeLauncher.jar" --uninstall --dir="%DIR%"
                ) else (
                    start "" javaw -jar "%DIR%MeLauncher.jar" --uninstall --dir="%DIR%"
                )
            """.trimIndent())

            // Извлекаем EXE файл запуска, если его нет в папке установки
            val mainExe = File(targetDir, "MeLauncher.exe")
            if (!mainExe.exists()) {
                // Пробуем извлечь его из ресурсов JAR, если он там есть
                val stubExe = javaClass.getResourceAsStream("/windows/launcher_stub.exe")
                if (stubExe != null) {
                    stubExe.use { inp ->
                        java.io.FileOutputStream(mainExe).use { out ->
                            inp.copyTo(out)
                        }
                    }
                } else {
                    // Копируем .cmd как .bat, чтобы всегда был запускной файл даже при отсутствии EXE stub
                    cmdFile.copyTo(File(targetDir, "MeLauncher.bat"), overwrite = true)
                }
            }
        } else {
            // Создаем исполняемый bash скрипт для Linux
            val shFile = File(targetDir, "MeLauncher")
            // The script resolves its own folder, so the install can be moved. It prefers the
            // bundled runtime over java on PATH and forwards all arguments.
            val shContent = """
                #!/usr/bin/env bash
                DIR="${'$'}(cd "${'$'}(dirname "${'$'}{BASH_SOURCE[0]}")" && pwd)"
                if [ -x "${'$'}DIR/runtime/bin/java" ]; then
                    exec "${'$'}DIR/runtime/bin/java" -jar "${'$'}DIR/MeLauncher.jar" "${'$'}@"
                else
                    exec java -jar "${'$'}DIR/MeLauncher.jar" "${'$'}@"
                fi
            """.trimIndent()
            shFile.writeText(shContent)
            // Passing false for ownerOnly makes the script executable for all users, which an /opt
            // install needs.
            shFile.setExecutable(true, false)

            // Скрипт удаления Linux
            val unSh = File(targetDir, "Uninstall")
            val unShContent = """
                #!/usr/bin/env bash
                DIR="${'$'}(cd "${'$'}(dirname "${'$'}{BASH_SOURCE[0]}")" && pwd)"
                if [ -x "${'$'}DIR/runtime/bin/java" ]; then
                    exec "${'$'}DIR/runtime/bin/java" -jar "${'$'}DIR/MeLauncher.jar" --uninstall --dir="${'$'}DIR"
                else
                    exec java -jar "${'$'}DIR/MeLauncher.jar" --uninstall --dir="${'$'}DIR"
                fi
            """.trimIndent()
            unSh.writeText(unShContent)
            unSh.setExecutable(true, false)
        }
    }

    private fun registerUninstaller(targetDir: File) {
        if (!isWindows) return
        try {
            // The key is in HKCU, the current user's hive. performUninstall deletes this same key.
            val regKey = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\MeLauncher"
            val unExe = File(targetDir, "Uninstall.exe")
            val unCmd = File(targetDir, "Uninstall.cmd")
            // Uninstall.exe is preferred when present. The path is quoted because it may contain
            // spaces, as under Program Files.
            val unCmdStr = if (unExe.exists()) "\"${unExe.absolutePath}\"" else "\"${unCmd.absolutePath}\""
            val iconPath = File(targetDir, "icon.ico").absolutePath

            fun regAdd(name: String, type: String, value: String) {
                // The /f switch overwrites existing values without prompting. Calls run one at a
                // time, and the exit code is not checked.
                ProcessBuilder("reg", "add", regKey, "/v", name, "/t", type, "/d", value, "/f").start().waitFor()
            }

            regAdd("DisplayName", "REG_SZ", "MeLauncher")
            regAdd("DisplayVersion", "REG_SZ", "1.0.0")
            regAdd("Publisher", "REG_SZ", "MeLauncher")
            regAdd("InstallLocation", "REG_SZ", targetDir.absolutePath)
            regAdd("DisplayIcon", "REG_SZ", iconPath)
            regAdd("UninstallString", "REG_SZ", unCmdStr)
            // These DWORD flags hide the Modify and Repair actions in the Windows installed
            // programs list.
            regAdd("NoModify", "REG_DWORD", "1")
            regAdd("NoRepair", "REG_DWORD", "1")
        } catch (_: Exception) {}
    }

    /**
     * Вычисляет директорию для удаления/Деинсталляции.
     */
    fun detectInstallDir(dirArg: String?): File {
        if (!dirArg.isNullOrBlank()) {
            // Trailing separators are trimmed. A non-existent path falls back to the running JAR's
            // folder, then to the working directory.
            val f = File(dirArg.trim().trimEnd('\\', '/'))
            if (f.exists()) return f
        }
        val jar = try { File(InstallationManager::class.java.protectionDomain.codeSource.location.toURI()) } catch (e: Exception) { null }
        if (jar != null && jar.isFile) {
            return jar.parentFile
        }
        return File(System.getProperty("user.dir"))
    }

    /**
     * Удаление ярлыков, записи в системе, данных и запуск фонового удаления папки программы.
     */
    suspend fun performUninstall(installDir: File, removeData: Boolean, onProgress: (Float, String) -> Unit): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            onProgress(0.2f, "Удаление ярлыков...")
            // Shortcuts are removed by name, independent of installDir.
            ShortcutService.removeShortcuts("MeLauncher")

            if (isWindows) {
                onProgress(0.4f, "Удаление записи из системы...")
                try {
                    val regKey = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\MeLauncher"
                    ProcessBuilder("reg", "delete", regKey, "/f").start().waitFor()
                } catch (_: Exception) {}
            }

            if (removeData) {
                onProgress(0.6f, "Удаление сборок и настроек...")
                try {
                    // Only runs when removeData is set. Failures are ignored so the remaining
                    // steps still run.
                    ConfigService.dataDir.deleteRecursively()
                } catch (_: Exception) {}
            }

            onProgress(0.85f, "Удаление файлов программы...")
            if (installDir.exists() && installDir.isDirectory) {
                // The folder is deleted only if it contains MeLauncher.jar or MeLauncher.exe. A
                // wrong --dir therefore never removes an unrelated folder.
                val isLauncherFolder = File(installDir, "MeLauncher.jar").exists() || File(installDir, "MeLauncher.exe").exists()
                if (isLauncherFolder) {
                    if (isWindows) {
                        // Удаляем папку в фоне через cmd с задержкой 2 сек, чтобы запущенный jar успел освободить файлы
                        ProcessBuilder("cmd", "/c", "ping -n 3 localhost >nul & rmdir /s /q \"${installDir.absolutePath}\"").start()
                    } else {
                        // Путь передаётся отдельным аргументом, чтобы оболочка его не интерпретировала
                        ProcessBuilder("sh", "-c", "sleep 1 && rm -rf \"\$1\"", "sh", installDir.absolutePath).start()
                    }
                }
            }

            onProgress(1.0f, "Удаление завершено!")
            // The deletion process is started but not awaited, so success is returned before the
            // files are gone.
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    private fun unzipStream(inputStream: InputStream, targetDir: File, onProgress: (Float) -> Unit) {
        val buffer = ByteArray(8192)
        var bytesRead: Int
        var totalBytesRead = 0L

        // Closing the ZipInputStream also closes the payload stream passed in.
        ZipInputStream(inputStream).use { zis ->
            var entry = zis.nextEntry
            while (entry != null) {
                val outDir = File(targetDir, entry.name)
                if (entry.isDirectory) {
                    outDir.mkdirs()
                } else {
                    outDir.parentFile?.mkdirs()
                    FileOutputStream(outDir).use { fos ->
                        while (zis.read(buffer).also { bytesRead = it } > 0) {
                            fos.write(buffer, 0, bytesRead)
                            totalBytesRead += bytesRead
                        }
                    }
                }
                zis.closeEntry()
                entry = zis.nextEntry
            }
        }
        // Progress is reported only at the end because the stream gives no total size up front.
        onProgress(1.0f)
    }

    private fun copyFolderWithProgress(source: File, target: File, onProgress: (Float) -> Unit) {
        // The walk is collected up front so the total is known before copying starts. It yields
        // the source root first with an empty relative path, so the target folder itself is
        // created by the first step.
        val allFiles = source.walk().toList()
        val total = allFiles.size.toFloat()
        allFiles.forEachIndexed { index, file ->
            val relativePath = file.relativeTo(source).path
            val destFile = File(target, relativePath)
            if (file.isDirectory) {
                destFile.mkdirs()
            } else {
                destFile.parentFile?.mkdirs()
                file.copyTo(destFile, overwrite = true)
            }
            // Progress is reported for every tenth entry and always for the last one. For 25
            // entries, indices 0, 10, 20 and 24 report 0.04, 0.44, 0.84 and 1.0.
            if (index % 10 == 0 || index == allFiles.size - 1) {
                onProgress((index + 1) / total)
            }
        }
    }
}
