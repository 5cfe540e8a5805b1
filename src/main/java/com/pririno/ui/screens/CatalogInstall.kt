/*
 * Installs a catalog hit into the active instance. It uses the version the user selected, or the
 * service's default when selectedVersion is null. The project stays flagged in installingProjects
 * for the whole call and is unflagged in finally. installedRecord is refreshed only after a
 * successful install.
 */
package com.pririno.ui.screens

import androidx.compose.runtime.MutableState

import com.pririno.model.Instance
import com.pririno.service.InstalledEntry
import com.pririno.service.ModrinthHit
import com.pririno.service.ModrinthService
import com.pririno.service.ModrinthVersion

internal suspend fun installCatalogHit(
    hit: ModrinthHit,
    activeInstance: Instance,
    selectedVersion: MutableState<ModrinthVersion?>,
    installedRecord: MutableState<Map<String, InstalledEntry>>,
) {
    ModrinthService.installingProjects[hit.project_id] = true
    try {
        val ver = selectedVersion.value
        if (ver != null) ModrinthService.installSpecificVersion(hit, ver, activeInstance)
        else ModrinthService.installProject(hit, activeInstance)
        installedRecord.value = ModrinthService.getInstalledProjects(activeInstance)
    } finally {
        ModrinthService.installingProjects.remove(hit.project_id)
    }
}
