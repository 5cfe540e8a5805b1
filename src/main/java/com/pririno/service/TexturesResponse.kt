/*
 * Serializable wrapper whose SKIN property maps a same-named key, null when absent.
 */
package com.pririno.service

import kotlinx.serialization.Serializable

@Serializable
data class TexturesResponse(
    val SKIN: TextureItem? = null
)
