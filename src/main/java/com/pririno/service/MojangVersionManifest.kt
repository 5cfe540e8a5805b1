/*
 * Serializable model of a version manifest: an optional latest-version entry and a version list,
 * which is empty when absent.
 */
package com.pririno.service

import kotlinx.serialization.Serializable

@Serializable
data class MojangVersionManifest(
    val latest: LatestVersion? = null,
    val versions: List<MojangVersion> = emptyList(),
)
