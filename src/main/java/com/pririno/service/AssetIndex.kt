package com.pririno.service

import kotlinx.serialization.Serializable

/**
 * An asset index file: object path → hash and size. Old indexes set virtual or map_to_resources.
 */
@Serializable
data class AssetIndex(
    val objects: Map<String, AssetObject> = emptyMap(),
    val virtual: Boolean? = null,
    val map_to_resources: Boolean? = null
)
