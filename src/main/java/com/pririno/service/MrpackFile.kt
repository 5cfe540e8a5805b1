/*
 * Serializable entry of a pack's file list; only path must be present.
 */
package com.pririno.service

import kotlinx.serialization.Serializable

@Serializable
data class MrpackFile(
    val path: String,
    val downloads: List<String> = emptyList(),
    val hashes: Map<String, String> = emptyMap(),
    val env: MrpackEnv? = null
)
