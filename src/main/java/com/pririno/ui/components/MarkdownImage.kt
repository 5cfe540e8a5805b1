/*
 * Holds one image's address, alt text and optional link target.
 */
package com.pririno.ui.components

data class MarkdownImage(
    val url: String,
    val alt: String = "",
    val linkUrl: String? = null,  // адрес ссылки изображения
)
