/*
 * Serializable holder of client and server strings, each null when its field is absent.
 */
package com.pririno.service

import kotlinx.serialization.Serializable

@Serializable
data class MrpackEnv(
    val client: String? = null,
    val server: String? = null,
)
