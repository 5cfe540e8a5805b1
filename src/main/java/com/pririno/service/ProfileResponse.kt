package com.pririno.service

import kotlinx.serialization.Serializable

/**
 * Private, so only code in this file can decode into it.
 */
@Serializable
private data class ProfileResponse(
    val id: String,
    val name: String
)
