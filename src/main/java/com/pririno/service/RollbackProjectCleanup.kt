package com.pririno.service

/**
 * Сбрасывает состояние установки модпака после rollback.
 */
fun clearRollbackState(projectId: String) {
    // Resets every install field so no stale session or temp file remains.
    ModpackService.installingModpacks.remove(projectId)
    ModpackService.activeSession = null
    ModpackService.currentInstanceId = null
    ModpackService.currentTmpFile = null
}
