/*
 * Renders one catalog grid cell for a Modrinth search hit and connects its three card actions to
 * screen state that the caller owns and shares. Selecting a hit loads the detail states off the
 * main thread. Installing goes through ModpackService for modpacks or ModrinthService for mods.
 * Deleting only opens a confirmation flow through catalogDeleteHit and catalogDeleteStep.
 */
package com.pririno.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.pririno.model.Instance
import com.pririno.service.InstalledEntry
import com.pririno.service.ModpackService
import com.pririno.service.ModrinthHit
import com.pririno.service.ModrinthProject
import com.pririno.service.ModrinthService
import com.pririno.service.ModrinthTeamMember
import com.pririno.service.ModrinthVersion

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** LazyGrid `itemContent`: renders a mini card for the Modrinth hit at the given index. */
class CatalogGridItem(
    private val items: List<Any?>,
    private val activeInstance: Instance?,
    private val coroutineScope: CoroutineScope,
    private val onNavigate: (String) -> Unit,
    private val installedRecord: MutableState<Map<String, InstalledEntry>>,
    private val contentType: MutableState<String>,
    private val selectedProjectHit: MutableState<ModrinthHit?>,
    private val isDetailLoading: MutableState<Boolean>,
    private val projectDetails: MutableState<ModrinthProject?>,
    private val projectTeam: MutableState<List<ModrinthTeamMember>>,
    private val compatibleVersions: MutableState<List<ModrinthVersion>>,
    private val selectedVersion: MutableState<ModrinthVersion?>,
    private val catalogDeleteHit: MutableState<ModrinthHit?>,
    private val catalogDeleteStep: MutableState<Int>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Every index the grid asks for must hold a ModrinthHit, or this cast throws.
        val hit = items[index] as ModrinthHit
        // A hit counts as a modpack if it is one itself or if the catalog is browsing modpacks,
        // e.g. a hit with project_type "mod" shown while contentType is "modpack".
        val isModpack = hit.project_type == "modpack" || contentType.value == "modpack"
        // Installed state is only tracked for mods, not for modpacks.
        val isInstalled = !isModpack && installedRecord.value.containsKey(hit.project_id)
        // Reads the services' shared in-progress maps, so an install started elsewhere, such as
        // through installCatalogHit, also marks this card.
        val isInstalling = ModrinthService.installingProjects.containsKey(hit.project_id) || ModpackService.installingModpacks.containsKey(hit.project_id)

        // Mods can only be shown as cards while an instance is active.
        if (isModpack || activeInstance != null) {
            // The keys make remember build a new lambda only when one of these inputs changes.
            val onSelectHit: () -> Unit = remember(hit, coroutineScope, isModpack, activeInstance) {
                {
                    selectedProjectHit.value = hit
                    isDetailLoading.value = true
                    // Clears any version chosen for a previously selected project so it does not
                    // carry over.
                    selectedVersion.value = null
                    coroutineScope.launch {
                        try {
                            val detail = withContext(Dispatchers.IO) { ModrinthService.getProjectDetails(hit.project_id) }
                            // A null team result becomes an empty list, so projectTeam never holds
                            // null.
                            val team = withContext(Dispatchers.IO) { ModrinthService.getProjectTeam(hit.project_id) ?: emptyList() }
                            projectDetails.value = detail
                            projectTeam.value = team
                            // Versions are fetched only for mods, so for a modpack
                            // compatibleVersions keeps whatever it held before.
                            if (!isModpack && activeInstance != null) {
                                val versions = withContext(Dispatchers.IO) { ModrinthService.getCompatibleVersions(hit.project_id, activeInstance) }
                                compatibleVersions.value = versions
                            }
                        } finally {
                            // Runs even when a fetch throws, so the loading flag cannot stay stuck
                            // on true.
                            isDetailLoading.value = false
                        }
                    }
                }
            }
            // isInstalled and isInstalling are keys so the guards below read this composition's
            // values and not stale ones.
            val onInstall: () -> Unit = remember(isInstalled, isInstalling, isModpack, hit, onNavigate, activeInstance, coroutineScope, installedRecord) {
                {
                    if (!isInstalling) {
                        if (isModpack) {
                            coroutineScope.launch {
                                // activeInstance may be null here, since modpacks are shown
                                // without an active instance.
                                ModpackService.installModpack(hit, activeInstance)
                            }
                            // Runs right away, not after the install, because launch returns
                            // without waiting.
                            onNavigate("Сборки")
                        } else if (!isInstalled && activeInstance != null) {
                            coroutineScope.launch {
                                // The flag is set inside the coroutine, so only this launched job
                                // holds it for the duration of the install.
                                ModrinthService.installingProjects[hit.project_id] = true
                                try {
                                    ModrinthService.installProject(hit, activeInstance)
                                    // Runs only if installProject returns normally, so a failed
                                    // install leaves the record unchanged.
                                    installedRecord.value = ModrinthService.getInstalledProjects(activeInstance)
                                } finally {
                                    // Removes the flag whether the install succeeded or threw.
                                    ModrinthService.installingProjects.remove(hit.project_id)
                                }
                            }
                        }
                    }
                }
            }
            val onDelete: () -> Unit = remember(isModpack, activeInstance, hit) {
                {
                    if (isModpack || activeInstance != null) {
                        // Starts the confirmation at its first step.
                        catalogDeleteHit.value = hit; catalogDeleteStep.value = 1
                    }
                }
            }
            CatalogItemMiniCard(hit, isInstalled, isInstalling, onSelectHit, onInstall, onDelete)
        }
    }
}
