/*
 * Drops the project's in-progress marker and writes the exception message, or a fallback text, as
 * both status and error of the current session, if any.
 */
package com.pririno.service

/**
 * Сообщение об ошибке установки модпака в сессии.
 */
fun reportModpackInstallFailure(hit: ModrinthHit, e: Exception) {
    ModpackService.installingModpacks.remove(hit.project_id)
    ModpackService.activeSession = ModpackService.activeSession?.copy(
        statusText = e.message ?: "Ошибка установки",
        error = e.message ?: "Ошибка установки",
    )
}
