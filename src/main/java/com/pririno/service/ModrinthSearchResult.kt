/*
 * Serializable page of search hits; each absent field decodes to empty or zero.
 */
package com.pririno.service

import kotlinx.serialization.Serializable

@Serializable
data class ModrinthSearchResult(
    val hits: List<ModrinthHit> = emptyList(),
    val offset: Int = 0,
    val limit: Int = 0,
    val total_hits: Int = 0
)
