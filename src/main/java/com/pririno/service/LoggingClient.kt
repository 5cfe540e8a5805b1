/*
 * Serializable record whose three optional fields default to null, so input missing any of them
 * still decodes.
 */
package com.pririno.service

import kotlinx.serialization.Serializable

@Serializable
data class LoggingClient(
    val argument: String? = null,
    val file: DownloadArtifact? = null,
    val type: String? = null
)
