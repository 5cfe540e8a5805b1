package com.pririno.service

import kotlinx.serialization.Serializable

/**
 * modrinth.index.json of a .mrpack; dependencies map "minecraft" and the loader ids to versions.
 */
@Serializable
data class MrpackIndex(
    val name: String = "",
    val files: List<MrpackFile> = emptyList(),
    val dependencies: Map<String, String> = emptyMap()
)
