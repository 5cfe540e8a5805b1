package com.pririno.service

import com.pririno.model.Instance

/**
 * Завершает установку модпака: уведомление, очистка сессии, переход на главный экран.
 */
fun finishModpackInstall(hit: ModrinthHit, newInstance: Instance, onNavigateToHome: () -> Unit) {
    ModpackService.installingModpacks.remove(hit.project_id)
    ModpackService.completedNotificationTitle = newInstance.name
    ModpackService.activeSession = null
    ModpackService.currentInstanceId = null
    ModpackService.currentTmpFile = null
    // Navigation comes last, after the finished project and session fields are already cleared.
    onNavigateToHome()
}
