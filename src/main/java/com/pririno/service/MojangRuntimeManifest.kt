/*
 * Serializable manifest mapping string keys to RuntimeFileEntry values; an absent files field
 * decodes as an empty map.
 */
package com.pririno.service

import kotlinx.serialization.Serializable

@Serializable
data class MojangRuntimeManifest(
    val files: Map<String, RuntimeFileEntry> = emptyMap()
)
