package com.pririno.service

import kotlinx.serialization.Serializable

/**
 * The version JSON's "assetIndex": id names the index file, url is where it is fetched from.
 */
@Serializable
data class AssetIndexRef(
    val id: String,
    val url: String? = null
)
