package com.pririno.service

import java.io.File
import kotlinx.coroutines.Job

/**
 * Дожидается завершения корутины загрузки модпака и откатывает установку.
 */
suspend fun cancelActiveInstall(job: Job?, instId: String, tmpFile: File, projectId: String) {
    try {
        // Waiting first keeps the rollback from racing a download coroutine that is still writing
        // files.
        job?.join()
    } catch (e: Exception) {
        // ошибка ожидания не мешает откату
    }
    ModpackService.rollbackInstall(instId, tmpFile, projectId)
}
