/*
 * Creates and removes launcher shortcuts for the current user, choosing between Windows `.lnk`
 * files and freedesktop `.desktop` entries by OS. The public methods build the shortcut, target
 * and icon paths under `appDir` and hand them to one of two private writers. `removeShortcuts`
 * rebuilds the same paths from `appName` alone, so it must use the same directory logic as the
 * create methods.
 */
package com.pririno.installer

import java.io.File

object ShortcutService {
    /**
     * Read once when the object initialises; any OS name containing "windows" in any case counts,
     * and every other OS, macOS included, takes the `.desktop` branch.
     */
    private val isWindows = System.getProperty("os.name").lowercase().contains("windows")

    /**
     * On Windows the shortcut points at `executableName` with `icon.ico`; elsewhere it points at
     * the same file with `icon.png` as the icon. Failures are swallowed inside the private
     * writers, so this method never reports an error.
     */
    fun createDesktopShortcut(appDir: File, executableName: String, appName: String = "MeLauncher") {
        if (isWindows) {
            val desktopDir = File(System.getProperty("user.home"), "Desktop")
            val shortcutFile = File(desktopDir, "$appName.lnk")
            val targetExe = File(appDir, executableName)
            val iconFile = File(appDir, "icon.ico")
            
            createWindowsShortcut(shortcutFile, targetExe, appDir, iconFile)
        } else {
             val desktopDir = File(System.getProperty("user.home"), "Desktop")
             // Unlike the start-menu variant, a missing Desktop folder is not created, so on such
             // systems no desktop entry is written.
             if (!desktopDir.exists()) return
             val shortcutFile = File(desktopDir, "$appName.desktop")
             val targetExec = File(appDir, executableName)
             val iconFile = File(appDir, "icon.png")
             
             createLinuxShortcut(shortcutFile, targetExec, iconFile, appName)
        }
    }

    /**
     * `File.delete` returns false for a missing file and the result is ignored, so calling this
     * when no shortcut exists does nothing.
     */
    fun removeShortcuts(appName: String = "MeLauncher") {
        if (isWindows) {
            val desktopDir = File(System.getProperty("user.home"), "Desktop")
            val shortcutFile = File(desktopDir, "$appName.lnk")
            shortcutFile.delete()
            
             // Must match the path built in `createStartMenuShortcut`, or the start-menu `.lnk` it
             // made would not be found here.
             val appData = System.getenv("APPDATA") ?: System.getProperty("user.home")
             val startMenuPrograms = File(appData, "Microsoft/Windows/Start Menu/Programs")
             val startMenuShortcut = File(startMenuPrograms, "$appName.lnk")
             startMenuShortcut.delete()
        } else {
             val desktopDir = File(System.getProperty("user.home"), "Desktop")
             val shortcutFile = File(desktopDir, "$appName.desktop")
             shortcutFile.delete()
             
             // Also remove from local applications
             val appsDir = File(System.getProperty("user.home"), ".local/share/applications")
             val appShortcut = File(appsDir, "$appName.desktop")
             appShortcut.delete()
        }
    }

    fun createStartMenuShortcut(appDir: File, executableName: String, appName: String = "MeLauncher") {
        if (isWindows) {
             val appData = System.getenv("APPDATA") ?: System.getProperty("user.home")
             val startMenuPrograms = File(appData, "Microsoft/Windows/Start Menu/Programs")
             // The folder is created so the shortcut writer has a parent directory.
             if (!startMenuPrograms.exists()) startMenuPrograms.mkdirs()
             
             val shortcutFile = File(startMenuPrograms, "$appName.lnk")
             val targetExe = File(appDir, executableName)
             val iconFile = File(appDir, "icon.ico")
             
             createWindowsShortcut(shortcutFile, targetExe, appDir, iconFile)
        } else {
             val appsDir = File(System.getProperty("user.home"), ".local/share/applications")
             if (!appsDir.exists()) appsDir.mkdirs()
             val shortcutFile = File(appsDir, "$appName.desktop")
             val targetExec = File(appDir, executableName)
             val iconFile = File(appDir, "icon.png")
             
             createLinuxShortcut(shortcutFile, targetExec, iconFile, appName)
        }
    }
    
    /**
     * Writes a temporary VBScript and runs it with `wscript`, waiting for it to finish. Only a
     * thrown exception triggers the PowerShell path; a nonzero exit code from `wscript` is not
     * checked.
     */
    private fun createWindowsShortcut(shortcutFile: File, targetExe: File, workingDir: File, iconFile: File) {
         try {
            val sLinkFile = shortcutFile.absolutePath.replace("\\", "\\\\")
            val sTargetPath = targetExe.absolutePath.replace("\\", "\\\\")
            val sWorkingDir = workingDir.absolutePath.replace("\\", "\\\\")
            // With no `icon.ico` this leaves an empty script line, and the shortcut uses the
            // target's own icon.
            val iconPart = if (iconFile.exists()) "oLink.IconLocation = \"${iconFile.absolutePath.replace("\\", "\\\\")},0\"" else ""
            
            val vbsScript = """
                Set oWS = WScript.CreateObject("WScript.Shell")
                sLinkFile = "$sLinkFile"
                Set oLink = oWS.CreateShortcut(sLinkFile)
                oLink.TargetPath = "$sTargetPath"
                oLink.WorkingDirectory = "$sWorkingDir"
                $iconPart
                oLink.Save
            """.trimIndent()
            
            val tempVbs = File.createTempFile("shortcut", ".vbs")
            tempVbs.writeText(vbsScript)
            
            try {
                ProcessBuilder("wscript", tempVbs.absolutePath).start().waitFor()
            } finally {
                tempVbs.delete()
            }
        } catch (e: Exception) {
            // Fallback
             try {
                // Single quotes are doubled so paths stay inside PowerShell string literals
                val psCommand = """
                    ${'$'}w = New-Object -ComObject WScript.Shell;
                    ${'$'}s = ${'$'}w.CreateShortcut('${shortcutFile.absolutePath.replace("'", "''")}');
                    ${'$'}s.TargetPath = '${targetExe.absolutePath.replace("'", "''")}';
                    ${'$'}s.WorkingDirectory = '${workingDir.absolutePath.replace("'", "''")}';
                    ${if (iconFile.exists()) "${'$'}s.IconLocation = '${iconFile.absolutePath.replace("'", "''")}';" else ""}
                    ${'$'}s.Save()
                """.trimIndent().replace("\n", " ")
                // The newlines were replaced with spaces so the whole script passes as one
                // `-Command` argument, with statements separated by semicolons.
                ProcessBuilder("powershell", "-NoProfile", "-Command", psCommand).start().waitFor()
            } catch (e2: Exception) {
                // Ignore
            }
        }
    }
    
    /**
     * Writes a freedesktop desktop entry; the `Exec` path is quoted so directories containing
     * spaces still launch.
     */
    private fun createLinuxShortcut(shortcutFile: File, targetExec: File, iconFile: File, appName: String) {
         try {
            val desktopEntry = """
                [Desktop Entry]
                Type=Application
                Name=$appName
                Comment=Minecraft Launcher
                Exec="${targetExec.absolutePath}"
                Icon=${if (iconFile.exists()) iconFile.absolutePath else "minecraft"}
                Terminal=false
                Categories=Game;
            """.trimIndent()
            shortcutFile.writeText(desktopEntry)
            // With `ownerOnly` false, execute permission is granted to all users; some desktops
            // refuse to launch entries that are not executable.
            shortcutFile.setExecutable(true, false)
        } catch (e: Exception) {
            // ignore
        }
    }
}
