/*
 * Marks the project as installing in ModrinthService.installingProjects while it installs into the
 * instance, then reloads installedRecord from that instance.
 */
package com.pririno.ui.screens

import androidx.compose.runtime.MutableState
import com.pririno.model.Instance
import com.pririno.service.InstalledEntry
import com.pririno.service.ModrinthHit
import com.pririno.service.ModrinthService

suspend fun installCatalogProject(
    hit: ModrinthHit,
    inst: Instance,
    installedRecord: MutableState<Map<String, InstalledEntry>>
) {
    ModrinthService.installingProjects[hit.project_id] = true
    try {
        ModrinthService.installProject(hit, inst)
        // This runs only if installProject returns without throwing.
        installedRecord.value = ModrinthService.getInstalledProjects(inst)
    } finally {
        // The finally block clears the mark even when the install or the reload throws.
        ModrinthService.installingProjects.remove(hit.project_id)
    }
}
