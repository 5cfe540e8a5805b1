/*
 * Serializable record carrying one required version string, with no default.
 */
package com.pririno.service

import kotlinx.serialization.Serializable

@Serializable
data class FabricMavenInfo(
    val version: String
)
