package com.pririno.model

import kotlinx.serialization.Serializable

/**
 * Both token fields default to null, so an account can be built from just `id`, `username`, `type`
 * and `uuid`.
 */
@Serializable
data class Account(
    val id: String,
    val username: String,
    val type: AccountType,
    val uuid: String,
    val accessToken: String? = null,
    val clientToken: String? = null
)
