/*
 * Installs the modpack's client files in parallel, with one IO-dispatched coroutine per entry, and
 * passes the same semaphore, progress counter and total to each install.
 */
package com.pririno.service

import java.io.File
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

internal suspend fun CoroutineScope.awaitModpackFiles(
    clientFiles: List<MrpackFile>,
    semaphore: Semaphore,
    instDir: File,
    instCanonical: String,
    doneCount: AtomicInteger,
    total: Int,
    hit: ModrinthHit,
) = clientFiles.map { fileEntry ->
    async(Dispatchers.IO) {
        // Results come back in clientFiles order, and awaitAll throws if any install fails.
        installModpackFile(semaphore, fileEntry, instDir, instCanonical, doneCount, total, hit)
    }
}.awaitAll()
