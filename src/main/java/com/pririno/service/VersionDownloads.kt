/*
 * Holds a version's optional client and server download artifacts, null when absent.
 */
package com.pririno.service

import kotlinx.serialization.Serializable

@Serializable
data class VersionDownloads(
    val client: DownloadArtifact? = null,
    val server: DownloadArtifact? = null,
)
