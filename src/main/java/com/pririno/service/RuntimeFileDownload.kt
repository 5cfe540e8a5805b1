package com.pririno.service

import java.io.File

suspend fun downloadRuntimeFile(targetDir: File, relPath: String, entry: RuntimeFileEntry) {
    val dest = File(targetDir, relPath)
    val base = targetDir.canonicalFile
    // Canonical paths resolve ".." and symlinks, so a relPath landing outside targetDir is skipped
    // silently.
    if (!dest.canonicalFile.toPath().startsWith(base.toPath())) return
    dest.parentFile?.mkdirs()

    // Entries without a raw URL are skipped without error.
    val rawUrl = entry.downloads?.raw?.url ?: return

    try {
        MinecraftDownloadService.downloadFile(rawUrl, dest)
        if (entry.executable) {
            // ownerOnly=false grants execute permission to every user.
            dest.setExecutable(true, false)
        }
    } catch (e: Exception) {
        // A failed runtime file fails the runtime install
        throw e
    }
}
