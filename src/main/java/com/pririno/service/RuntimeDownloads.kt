package com.pririno.service

import kotlinx.serialization.Serializable

/**
 * Download forms of one Java runtime file; only raw is fetched.
 */
@Serializable
data class RuntimeDownloads(
    val raw: DownloadArtifact? = null,
    val lzma: DownloadArtifact? = null
)
