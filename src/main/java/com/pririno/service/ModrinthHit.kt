package com.pririno.service

import kotlinx.serialization.Serializable

/**
 * One search result. The constructor order is relied on by positional callers.
 */
@Serializable
data class ModrinthHit(
    val project_id: String,
    val project_type: String,
    val slug: String = "",
    val author: String? = null,
    val title: String,
    val description: String = "",
    val icon_url: String? = null
)
