package com.pririno.service

import kotlinx.serialization.Serializable

/**
 * Represents the latest release and snapshot version strings.
 */
@Serializable
data class LatestVersion(
    val release: String? = null,
    val snapshot: String? = null
)
