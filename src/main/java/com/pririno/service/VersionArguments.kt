/*
 * Holds a version's game and JVM argument lists as raw JSON elements, each empty when absent.
 */
package com.pririno.service

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class VersionArguments(
    val game: List<JsonElement> = emptyList(),
    val jvm: List<JsonElement> = emptyList(),
)
