/*
 * Serializable payload of access and client tokens; requestUser defaults to true.
 */
package com.pririno.service

import kotlinx.serialization.Serializable

@Serializable
data class RefreshRequest(
    val accessToken: String,
    val clientToken: String,
    val requestUser: Boolean = true
)
