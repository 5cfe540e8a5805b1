/*
 * Serializable wrapper holding one optional LoggingClient, which is null when the client key is
 * absent.
 */
package com.pririno.service

import kotlinx.serialization.Serializable

@Serializable
data class LoggingSpec(
    val client: LoggingClient? = null
)
