/*
 * Serializable authentication success payload with a required access token and optional extras.
 */
package com.pririno.service

import kotlinx.serialization.Serializable

/**
 * Missing clientToken or selectedProfile fields decode as null.
 */
@Serializable
data class AuthSuccessResponse (
    val accessToken: String,
    val clientToken: String? = null,
    val selectedProfile: ProfileResponse? = null,
)
