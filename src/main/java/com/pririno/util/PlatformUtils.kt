/*
 * Opens files, URLs and folders with the desktop's default handler, and shows directory and file
 * pickers. Each public method tries several mechanisms in a fixed order and moves to the next only
 * when one throws. Openers try xdg-open, then gio, then java.awt.Desktop. Pickers on Windows try
 * PowerShell (directories) or an AWT FileDialog (files) first, then yad, then Swing or AWT
 * dialogs. Errors are swallowed: openers fail silently, and pickers return null for both cancel
 * and failure.
 */
package com.pririno.util

import java.awt.Desktop
import java.awt.FileDialog
import java.awt.Frame
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.URI
import javax.swing.JFileChooser

object PlatformUtils {
    fun openFileOrUrl(target: String) {
        // Try xdg-open first
        try {
            // start() returns once the process launches, so this returns even if xdg-open later
            // fails to open the target. Only a launch failure, such as the command not existing,
            // moves on to gio.
            ProcessBuilder("xdg-open", target).start()
            return
        } catch (_: Exception) {
        }
        // Try gio open as alternative
        try {
            ProcessBuilder("gio", "open", target).start()
            return
        } catch (_: Exception) {
        }
        // Fallback to Java Desktop API
        try {
            // The Desktop fallback is reached only when neither command could start. It uses
            // BROWSE, so the target must parse as a URI; an invalid string makes URI() throw, and
            // that is swallowed.
            val desktop = Desktop.getDesktop()
            if (desktop.isSupported(Desktop.Action.BROWSE)) {
                desktop.browse(URI(target))
            }
        } catch (_: Exception) {
        }
    }

    fun openFolder(folder: File) {
        // Creates the folder and any missing parents first, so the opener has something to show. A
        // false result from mkdirs is ignored.
        folder.mkdirs()
        // Try xdg-open first
        try {
            ProcessBuilder("xdg-open", folder.absolutePath).start()
            return
        } catch (_: Exception) {
        }
        // Try gio open as alternative
        try {
            ProcessBuilder("gio", "open", folder.absolutePath).start()
            return
        } catch (_: Exception) {
        }
        // Fallback to Java Desktop API
        try {
            val desktop = Desktop.getDesktop()
            if (desktop.isSupported(Desktop.Action.OPEN)) {
                desktop.open(folder)
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Matches the "os.name" system property case-insensitively, so a value such as "Windows 11"
     * counts.
     */
    private fun isWindows(): Boolean = System.getProperty("os.name").contains("win", ignoreCase = true)

    /**
     * Opens a native directory chooser dialog using platform-appropriate tools.
     * Returns the selected directory or null if cancelled.
     */
    fun chooseDirectory(title: String, initialDir: File? = null): File? {
        // Native Windows folder browser via PowerShell
        if (isWindows()) {
            try {
                // Doubling single quotes escapes them inside PowerShell single-quoted strings. For
                // example, a title It's becomes 'It''s'.
                val safeTitle = title.replace("'", "''")
                // Becomes an empty string when no initial directory is given or it does not exist.
                // The check below then leaves SelectedPath unset.
                val initPath = initialDir?.takeIf { it.exists() }?.absolutePath
                    ?.replace("'", "''") ?: ""
                val psScript = buildString {
                    append("Add-Type -AssemblyName System.Windows.Forms; ")
                    append("\$d = New-Object System.Windows.Forms.FolderBrowserDialog; ")
                    append("\$d.Description = '$safeTitle'; ")
                    if (initPath.isNotEmpty()) {
                        append("\$d.SelectedPath = '$initPath'; ")
                    }
                    // The path is printed only when the dialog returns OK. On cancel there is no
                    // output, so readLine yields null.
                    append("if (\$d.ShowDialog() -eq 'OK') { Write-Output \$d.SelectedPath }")
                }
                val process = ProcessBuilder("powershell", "-NoProfile", "-Command", psScript).start()
                // Only the first output line is read, and it is read before waitFor.
                val result = BufferedReader(InputStreamReader(process.inputStream)).readLine()?.trim()
                val exitCode = process.waitFor()
                if (exitCode == 0 && !result.isNullOrBlank()) {
                    val selected = File(result)
                    // A path is accepted if it exists or if its parent exists.
                    if (selected.exists() || selected.parentFile?.exists() == true) return selected
                }
                // Any PowerShell run that completes without throwing ends here. yad and Swing are
                // reached only if PowerShell could not be run.
                return null
            } catch (_: Exception) {}
        }
        // Try yad first
        var yadAvailable = false
        try {
            val cmd = buildList {
                add("yad")
                add("--file")
                add("--directory")
                add("--title=$title")
                if (initialDir != null && initialDir.exists()) {
                    // The trailing slash makes yad start inside the directory rather than select
                    // it as a name.
                    add("--filename=${initialDir.absolutePath}/")
                }
            }
            val process = ProcessBuilder(cmd).start()
            // This is set right after launch, so an exception while reading or waiting still
            // counts as yad being present. The check below then returns null instead of opening a
            // second dialog.
            yadAvailable = true
            val result = BufferedReader(InputStreamReader(process.inputStream)).readLine()?.trim()
            val exitCode = process.waitFor()
            if (exitCode == 0 && !result.isNullOrBlank()) {
                val selected = File(result)
                if (selected.exists() || selected.parentFile?.exists() == true) return selected
            }
            return null
        } catch (_: Exception) {
        }

        // If yad started but failed afterwards, don't fall back
        if (yadAvailable) return null

        // Fallback to JFileChooser
        try {
            val chooser = JFileChooser()
            chooser.dialogTitle = title
            chooser.fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
            chooser.isAcceptAllFileFilterUsed = false
            if (initialDir != null && initialDir.exists()) {
                chooser.currentDirectory = initialDir
            }
            val result = chooser.showOpenDialog(null)
            return if (result == JFileChooser.APPROVE_OPTION) chooser.selectedFile else null
        } catch (_: Exception) {
            // AWT fallback
            try {
                // This property affects only the macOS AWT dialog, where it switches FileDialog to
                // picking folders. It stays set for the rest of the JVM's run, including later
                // FileDialogs in chooseFile.
                System.setProperty("apple.awt.fileDialogForDirectories", "true")
                val dialog = FileDialog(null as Frame?, title, FileDialog.LOAD)
                if (initialDir != null && initialDir.exists()) {
                    dialog.directory = initialDir.absolutePath
                }
                dialog.isVisible = true
                val dir = dialog.directory
                val file = dialog.file
                // If a file name is chosen, it is joined to the directory. If only a directory is
                // reported, that directory is returned. Otherwise the result is null.
                return when {
                    dir != null && file != null -> File(dir, file)
                    dir != null -> File(dir)
                    else -> null
                }
            } catch (e: Exception) {
                return null
            }
        }
    }

    /**
     * Opens a native file chooser dialog, optionally filtering by extension.
     * Returns the selected file or null if cancelled.
     */
    fun chooseFile(title: String, initialDir: File? = null, filterExtensions: List<String>? = null): File? {
        // Native Windows file dialog via AWT FileDialog
        if (isWindows()) {
            try {
                val dialog = FileDialog(null as Frame?, title, FileDialog.LOAD)
                if (initialDir != null && initialDir.exists()) {
                    dialog.directory = initialDir.absolutePath
                }
                if (!filterExtensions.isNullOrEmpty()) {
                    // Pre-fills the name field with wildcard patterns. For example, extensions
                    // [png, jpg] give "*.png;*.jpg".
                    dialog.file = filterExtensions.joinToString(";") { "*.$it" }
                }
                dialog.isVisible = true
                val dir = dialog.directory
                val file = dialog.file
                // A cancelled dialog leaves file null, so this returns null.
                return if (dir != null && file != null) File(dir, file) else null
            } catch (_: Exception) {}
        }
        // Try yad first
        var yadAvailable = false
        try {
            val cmd = buildList {
                add("yad")
                add("--file")
                add("--title=$title")
                if (initialDir != null && initialDir.exists()) {
                    add("--filename=${initialDir.absolutePath}/")
                }
                if (!filterExtensions.isNullOrEmpty()) {
                    // The patterns are joined with spaces into one argument. For example, [png,
                    // jpg] becomes --file-filter=*.png *.jpg.
                    val patterns = filterExtensions.joinToString(" ") { "*.$it" }
                    add("--file-filter=$patterns")
                }
            }
            val process = ProcessBuilder(cmd).start()
            yadAvailable = true
            val result = BufferedReader(InputStreamReader(process.inputStream)).readLine()?.trim()
            val exitCode = process.waitFor()
            if (exitCode == 0 && !result.isNullOrBlank()) {
                val selected = File(result)
                // Unlike the directory chooser, the chosen file itself must exist; an existing
                // parent is not enough.
                if (selected.exists()) return selected
            }
            return null
        } catch (_: Exception) {
        }

        // If yad started but failed afterwards, don't fall back
        if (yadAvailable) return null

        // Fallback to AWT native dialog
        try {
            // This AWT fallback, and the JFileChooser fallback below, ignore filterExtensions.
            val dialog = FileDialog(null as Frame?, title, FileDialog.LOAD)
            if (initialDir != null && initialDir.exists()) {
                dialog.directory = initialDir.absolutePath
            }
            dialog.isVisible = true
            val dir = dialog.directory
            val file = dialog.file
            return if (dir != null && file != null) File(dir, file) else null
        } catch (_: Exception) {
            // JFileChooser fallback
            try {
                val chooser = JFileChooser()
                chooser.dialogTitle = title
                // FILES_ONLY keeps directories from being returned as the selection.
                chooser.fileSelectionMode = JFileChooser.FILES_ONLY
                if (initialDir != null && initialDir.exists()) {
                    chooser.currentDirectory = initialDir
                }
                val result = chooser.showOpenDialog(null)
                return if (result == JFileChooser.APPROVE_OPTION) chooser.selectedFile else null
            } catch (_: Exception) {
                return null
            }
        }
    }
}
