/*
 * Adds the new instance to the config, then records the modpack install for quests.
 */
package com.pririno.service

import com.pririno.model.Instance

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.saveModpackInstance(newInstance: Instance) {
    ConfigService.addInstance(newInstance)
    // Any Exception from quest recording is swallowed, so the instance stays added.
    try {
        QuestService.recordModpackInstall()
    } catch (_: Exception) {
    }
}
