package com.pririno.service

import kotlinx.serialization.Serializable

/**
 * Body of POST /auth/authenticate. agent keeps its default and is therefore not encoded.
 */
@Serializable
internal data class AuthRequest(
    val username: String,
    val password: String,
    val clientToken: String,
    val agent: AuthAgent = AuthAgent()
)
