package com.pririno.service

import kotlinx.serialization.Serializable

/**
 * One entry of a library's or an argument's "rules" list. A rule without os or features applies
 * everywhere.
 */
@Serializable
data class RuleItem(
    val action: String = "allow",
    val os: OsRule? = null,
    val features: Map<String, Boolean>? = null
)
