package com.pririno.service

import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun downloadAssetObject(
    isCancelled: () -> Boolean,
    semaphore: Semaphore,
    obj: AssetObject,
    relPath: String,
    failedCriticalCount: AtomicInteger,
    completedCounter: AtomicInteger,
    neededTotal: Int,
    onProgress: (Float, String) -> Unit,
) {
    if (isCancelled()) return
    semaphore.withPermit {
        // Checked again after the permit is acquired, since a cancel may arrive while waiting for
        // it.
        if (isCancelled()) return@withPermit
        val sub = obj.hash.take(2)
        val target = File(MinecraftDownloadService.objectsDir, "$sub/${obj.hash}")
        target.parentFile?.mkdirs()
        val url = "https://resources.download.minecraft.net/$sub/${obj.hash}"
        var success = false
        var attempt = 1
        // The attempt counter starts at 1, so at most two downloads are tried.
        while (attempt < 3) {
            try {
                MinecraftDownloadService.downloadFile(url, target)
                if (!target.exists() || target.length() != obj.size) {
                    attempt++
                    continue
                }
                success = true
                break
            } catch (e: Exception) {
                // Backoff grows with the attempt: 80 ms, then 160 ms. A size mismatch retries
                // without waiting.
                delay(80L * attempt)
                attempt++
            }
        }
        // A partial non-empty file is kept. Only a missing or empty panorama or pack.mcmeta counts
        // as critical.
        if (!success && (!target.exists() || target.length() == 0L)) {
            if (relPath.startsWith("minecraft/textures/gui/title/background/panorama") || relPath == "pack.mcmeta") failedCriticalCount.incrementAndGet()
        }
        val done = completedCounter.incrementAndGet()
        // Counted even on failure. Progress maps into 0.55 to 0.90, so 50 of 100 gives 0.725.
        if (done % 10 == 0 || done == neededTotal) onProgress(
            0.55f + ((done.toFloat() / neededTotal) * 0.35f),
            "Загрузка текстур и звуков... ($done/$neededTotal)"
        )
    }
}
