/*
 * Serializable pair of an optional main artifact and optional artifacts keyed by classifier, each
 * null when absent.
 */
package com.pririno.service

import kotlinx.serialization.Serializable

@Serializable
data class LibraryDownloads(
    val artifact: DownloadArtifact? = null,
    val classifiers: Map<String, DownloadArtifact>? = null
)
