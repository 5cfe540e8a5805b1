package com.pririno.ui.screens

import androidx.compose.runtime.MutableState
import com.pririno.model.Instance
import com.pririno.service.ModrinthHit
import com.pririno.service.ModrinthProject
import com.pririno.service.ModrinthTeamMember
import com.pririno.service.ModrinthVersion
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Returns a click handler. The selection and loading flag are set at once, before the fetch
 * starts, and the fetch of the previous selection is cancelled. isModpackHit and inst are fixed
 * when the handler is built, not when it is clicked.
 */
fun SelectCatalogHit(
    hit: ModrinthHit,
    coroutineScope: CoroutineScope,
    selectedProjectHit: MutableState<ModrinthHit?>,
    isDetailLoading: MutableState<Boolean>,
    isModpackHit: Boolean,
    inst: Instance?,
    projectDetails: MutableState<ModrinthProject?>,
    projectTeam: MutableState<List<ModrinthTeamMember>>,
    compatibleVersions: MutableState<List<ModrinthVersion>>,
    selectedVersion: MutableState<ModrinthVersion?>,
    detailJob: MutableState<Job?>
): () -> Unit = {
    selectedProjectHit.value = hit
    isDetailLoading.value = true
    detailJob.value?.cancel()
    detailJob.value = coroutineScope.launch {
        loadCatalogDetails(
            hit = hit,
            isModpackHit = isModpackHit,
            inst = inst,
            projectDetails = projectDetails,
            projectTeam = projectTeam,
            compatibleVersions = compatibleVersions,
            selectedVersion = selectedVersion,
            isDetailLoading = isDetailLoading
        )
    }
}
