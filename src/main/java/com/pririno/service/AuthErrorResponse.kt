package com.pririno.service

import kotlinx.serialization.Serializable

/**
 * Error reply of the Ely.by auth server; either field may be absent.
 */
@Serializable
data class AuthErrorResponse(
    val error: String? = null,
    val errorMessage: String? = null
)
