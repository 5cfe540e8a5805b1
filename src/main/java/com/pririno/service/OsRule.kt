/*
 * Serializable record of optional name, arch and version strings, each null when absent from the
 * input.
 */
package com.pririno.service

import kotlinx.serialization.Serializable

@Serializable
data class OsRule(
    val name: String? = null,
    val arch: String? = null,
    val version: String? = null
)
