/*
 * Serializable version record whose mcversion is optional and becomes null when absent from the
 * input.
 */
package com.pririno.service

import kotlinx.serialization.Serializable

@Serializable
data class NeoForgeVersionEntry(
    val version: String,
    val mcversion: String? = null
)
