/*
 * Serializable version record whose stable flag falls back to false when the field is missing.
 */
package com.pririno.service

import kotlinx.serialization.Serializable

@Serializable
data class FabricLoaderInfo(
    val version: String,
    val stable: Boolean = false
)
