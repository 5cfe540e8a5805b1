package com.pririno.service

import kotlinx.serialization.Serializable

/**
 * The selected profile of an Ely.by auth reply.
 */
@Serializable
data class ProfileResponse(
    val id: String,
    val name: String
)
