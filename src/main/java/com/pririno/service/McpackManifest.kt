/*
 * Serializable pack description: decoding requires name, gameVersion and loader, while the
 * remaining fields fall back to null or an empty project list.
 */
package com.pririno.service

import kotlinx.serialization.Serializable

@Serializable
data class McpackManifest(
    val name: String,
    val gameVersion: String,
    val loader: String,
    val loaderVersion: String? = null,
    val coverPath: String? = null,
    val coverEntryName: String? = null,
    val projects: List<InstalledEntry> = emptyList()
)
