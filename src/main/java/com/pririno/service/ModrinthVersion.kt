/*
 * Serializable shapes for one Modrinth version and its downloadable files. A version without
 * version_type defaults to "release", so the compatible-version lookup treats it as preferred.
 */
package com.pririno.service

import kotlinx.serialization.Serializable

@Serializable
data class ModrinthVersion(
    val id: String,
    val name: String = "",
    val version_number: String? = null,
    val version_type: String = "release",
    val game_versions: List<String> = emptyList(),
    val loaders: List<String> = emptyList(),
    val dependencies: List<ModrinthDependency> = emptyList(),
    val files: List<ModrinthVersionFile> = emptyList()
)

/**
 * Only url and filename must be present in the JSON; the rest fall back to defaults.
 */
@Serializable
data class ModrinthVersionFile(
    val url: String,
    val filename: String,
    val primary: Boolean = false,
    val size: Long = 0,
    val hashes: Map<String, String> = emptyMap()
)
