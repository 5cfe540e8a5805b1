package com.pririno.ui.dialogs

import java.io.File
import java.net.URI

// Turns a dropped path or file: URI into an existing regular file, or null.
private fun resolveDroppedMcpack(raw: String): File? {
    val cleaned = raw.trim()
    val candidate = when {
        cleaned.startsWith("file:", ignoreCase = true) -> {
            try {
                File(URI(cleaned))
            } catch (e: Exception) {
                val withoutScheme = cleaned.removePrefix("file://").removePrefix("file:")
                File(withoutScheme)
            }
        }
        else -> File(cleaned)
    }
    // Directories and missing paths yield null.
    return candidate.takeIf { it.exists() && it.isFile }
}

// Collects the most recently modified mcpack files from the usual desktop and download folders.
private fun findQuickMcpacks(): List<File> {
    val home = File(System.getProperty("user.home"))
    val dirs = listOf(
        File(home, "Desktop"),
        File(home, "Рабочий стол"),
        File(home, "Downloads"),
        File(home, "Загрузки")
    ).distinctBy { it.absolutePath }

    return dirs
        .flatMap { dir ->
            if (!dir.exists() || !dir.isDirectory) return@flatMap emptyList()
            // listFiles returns null on an I/O error, which orEmpty turns into no results.
            dir.listFiles { file -> file.isFile && file.extension.equals("mcpack", ignoreCase = true) }
                ?.toList()
                .orEmpty()
        }
        .distinctBy { it.absolutePath }
        .sortedByDescending { it.lastModified() }
        .take(8)
}
