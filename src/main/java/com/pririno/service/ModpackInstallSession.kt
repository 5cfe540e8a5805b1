/*
 * Immutable snapshot of one modpack install: project identity, target game version and loader,
 * current stage, progress and counts, status text and an optional error.
 */
package com.pririno.service

import com.pririno.model.ModLoader

data class ModpackInstallSession(
    val projectId: String,
    val title: String,
    val instanceName: String = "",
    val iconUrl: String?,
    val localCoverPath: String? = null,
    val gameVersion: String = "",
    val loader: ModLoader? = null,
    val stage: ModpackInstallStage = ModpackInstallStage.PREPARING,
    val progress: Float = 0f,
    val downloadedCount: Int = 0,
    val totalCount: Int = 0,
    val statusText: String = "Подготовка...",
    val error: String? = null,
)
