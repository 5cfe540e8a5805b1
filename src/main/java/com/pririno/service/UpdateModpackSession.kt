package com.pririno.service

import kotlinx.coroutines.CoroutineScope

// Leaves the session untouched when there is none or it is being cancelled.
internal suspend fun CoroutineScope.updateModpackSession(
    transform: (ModpackInstallSession) -> ModpackInstallSession,
) {
    val current = ModpackService.activeSession ?: return
    // Stops a progress update from overwriting a pending cancel with an earlier stage.
    if (current.stage == ModpackInstallStage.CANCELLING) return
    ModpackService.activeSession = transform(current)
}
