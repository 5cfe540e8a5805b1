/*
 * Serializable holder for one texture URL, which decodes as null when the field is absent.
 */
package com.pririno.service

import kotlinx.serialization.Serializable

@Serializable
data class TextureItem(
    val url: String? = null
)
