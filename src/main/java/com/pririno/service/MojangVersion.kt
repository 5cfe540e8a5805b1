/*
 * Serializable version record where id and type are required, while absent url or releaseTime
 * decode as null.
 */
package com.pririno.service

import kotlinx.serialization.Serializable

@Serializable
data class MojangVersion(
    val id: String,
    val type: String,
    val url: String? = null,
    val releaseTime: String? = null
)
