/*
 * Serializable record describing one runtime file by type, with optional download details.
 */
package com.pririno.service

import kotlinx.serialization.Serializable

/**
 * Input missing executable or downloads decodes to false or null.
 */
@Serializable
data class RuntimeFileEntry(
    val type: String,
    val executable: Boolean = false,
    val downloads: RuntimeDownloads? = null
)
