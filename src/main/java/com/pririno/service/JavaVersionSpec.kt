/*
 * Serializable pairing of a component string with the Java major version it specifies.
 */
package com.pririno.service

import kotlinx.serialization.Serializable

@Serializable
data class JavaVersionSpec(
    val component: String,
    val majorVersion: Int
)
