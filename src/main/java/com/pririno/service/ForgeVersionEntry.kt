/*
 * Serializable Forge version record; build may be absent and then defaults to null.
 */
package com.pririno.service

import kotlinx.serialization.Serializable

@Serializable
data class ForgeVersionEntry(
    val build: Long? = null,
    val version: String,
    val mcversion: String
)
