/*
 * Downloads one modpack file while holding a semaphore permit, which caps how many downloads run
 * at once. The entry's path is sanitized, and its canonical target must stay under the instance
 * directory; otherwise the entry is skipped without counting. Each listed URL is tried in order
 * until one succeeds. If none succeeds, the method throws. On success, a shared atomic counter
 * updates both the status text and the session progress.
 */
package com.pririno.service

import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Скачивает один файл модпака под семафором (параллелизм загрузки).
 */
suspend fun CoroutineScope.installModpackFile(
    semaphore: Semaphore,
    fileEntry: MrpackFile,
    instDir: File,
    instCanonical: String,
    doneCount: AtomicInteger,
    total: Int,
    hit: ModrinthHit,
) {
    semaphore.withPermit {
        ensureActive()
        val safeRel = ModpackService.sanitizeRelativePath(fileEntry.path) ?: return@withPermit
        val targetFile = File(instDir, safeRel)
        val targetCanonical = targetFile.canonicalPath
        if (!targetCanonical.startsWith(instCanonical)) return@withPermit
        targetFile.parentFile?.mkdirs()

        var downloaded = false
        for (url in fileEntry.downloads) {
            ensureActive()
            if (ModpackService.downloadWithRetries(url, targetFile, fileEntry.hashes)) {
                downloaded = true
                break
            }
        }
        // An entry with an empty download list is not an error and is still counted as done.
        if (!downloaded && fileEntry.downloads.isNotEmpty()) {
            throw IllegalStateException("Не удалось скачать ${fileEntry.path}")
        }

        val done = doneCount.incrementAndGet()
        // When total is zero, progress becomes 1f rather than dividing by zero.
        val progress = if (total > 0) done.toFloat() / total.toFloat() else 1f
        val status = "Загрузка: $done/$total"
        ModpackService.installingModpacks[hit.project_id] = status
        // Downloads fill only 90% of the session progress; for example, 3 of 10 files gives 0.27.
        ModpackService.updateSession { it.copy(progress = progress * 0.9f, downloadedCount = done, statusText = status) }
    }
}
