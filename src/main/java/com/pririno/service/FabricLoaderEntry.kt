/*
 * Serializable record pairing a FabricLoaderInfo with an optional FabricMavenInfo, which is null
 * when absent.
 */
package com.pririno.service

import kotlinx.serialization.Serializable

@Serializable
data class FabricLoaderEntry(
    val loader: FabricLoaderInfo,
    val intermediary: FabricMavenInfo? = null
)
