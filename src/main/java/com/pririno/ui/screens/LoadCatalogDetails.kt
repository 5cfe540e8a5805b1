/*
 * Fetches a project's details, its team and its compatible versions in that order, and writes each
 * result into its Compose state as soon as it arrives. It then selects the first version and
 * clears the loading flag.
 */
package com.pririno.ui.screens

import androidx.compose.runtime.MutableState
import com.pririno.model.Instance
import com.pririno.model.ModLoader
import com.pririno.service.ModrinthHit
import com.pririno.service.ModrinthProject
import com.pririno.service.ModrinthService
import com.pririno.service.ModrinthTeamMember
import com.pririno.service.ModrinthVersion
import java.util.Locale

suspend fun loadCatalogDetails(
    hit: ModrinthHit,
    isModpackHit: Boolean,
    inst: Instance?,
    projectDetails: MutableState<ModrinthProject?>,
    projectTeam: MutableState<List<ModrinthTeamMember>>,
    compatibleVersions: MutableState<List<ModrinthVersion>>,
    selectedVersion: MutableState<ModrinthVersion?>,
    isDetailLoading: MutableState<Boolean>
) {
    // The slug is used unless it is blank, in which case project_id is used.
    val project = ModrinthService.getProject(hit.slug.ifBlank { hit.project_id })
    projectDetails.value = project

    val team = project?.team
    // A null or blank team id gives an empty list without a request, and a null response from
    // getTeam also gives an empty list.
    projectTeam.value = if (team.isNullOrBlank()) {
        emptyList()
    } else {
        ModrinthService.getTeam(team) ?: emptyList()
    }

    when {
        // Modpack versions are fetched with no game-version or loader filter. With no instance and
        // no modpack, there are no compatible versions.
        isModpackHit -> {
            compatibleVersions.value = ModrinthService.getCompatibleVersions(hit.project_id, null, null)
        }
        inst != null -> {
            // Only mods are filtered by the instance's loader
            val loader = if (hit.project_type == "mod" && inst.loader != ModLoader.VANILLA) {
                // Locale.ROOT keeps the lowercased enum name the same under any default locale,
                // for example a Turkish one.
                inst.loader.name.lowercase(Locale.ROOT)
            } else {
                null
            }
            compatibleVersions.value = ModrinthService.getCompatibleVersions(
                hit.project_id,
                inst.gameVersion,
                loader
            )
        }
        else -> compatibleVersions.value = emptyList()
    }

    // With no compatible versions, this sets the selection to null.
    selectedVersion.value = compatibleVersions.value.firstOrNull()
    // This line is reached only if every fetch above returns. If one throws, the flag keeps its
    // old value.
    isDetailLoading.value = false
}
