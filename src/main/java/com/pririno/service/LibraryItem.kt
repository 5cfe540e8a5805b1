/*
 * Serializable library entry: name is required when decoding, while downloads, rules, natives and
 * url default to null when absent.
 */
package com.pririno.service

import kotlinx.serialization.Serializable

@Serializable
data class LibraryItem(
    val name: String,
    val downloads: LibraryDownloads? = null,
    val rules: List<RuleItem>? = null,
    val natives: Map<String, String>? = null,
    val url: String? = null
)
