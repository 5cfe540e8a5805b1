/*
 * User record for kotlinx.serialization, where only username must be present.
 */
package com.pririno.service

import kotlinx.serialization.Serializable

/**
 * Property names serve as keys, hence avatar_url keeps its underscore.
 */
@Serializable
data class ModrinthUser(
    val id: String? = null,
    val username: String,
    val avatar_url: String? = null
)
