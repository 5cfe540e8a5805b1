/*
 * Serializable record identifying one installed project file by project, version and filename.
 */
package com.pririno.service

import kotlinx.serialization.Serializable

@Serializable
data class InstalledEntry(
    val projectId: String,
    val slug: String,
    val title: String,
    val projectType: String,
    val filename: String,
    val versionId: String,
    val iconUrl: String? = null,
    val versionName: String? = null,
    val author: String? = null
)
