/*
 * Serializable download entry; every field has a default, so decoding tolerates absent keys.
 */
package com.pririno.service

import kotlinx.serialization.Serializable

@Serializable
data class DownloadArtifact(
    val url: String = "",
    val sha1: String? = null,
    val size: Long = 0,
    val path: String? = null,
    val id: String? = null
)
