/*
 * Holds one imported account's identity, type, optional access token and source name.
 */
package com.pririno.service

import com.pririno.model.AccountType

data class ImportedAccountCandidate(
    val username: String,
    val uuid: String,
    val type: AccountType,
    val accessToken: String?,
    val sourceName: String
)
