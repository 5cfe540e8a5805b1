/*
 * Serializable shapes for a Modrinth project record and its gallery images. Every field except a
 * project's id and an image's url has a default, so a missing JSON key decodes to that default.
 */
package com.pririno.service

import kotlinx.serialization.Serializable

/**
 * body is the project's Markdown description; gallery holds its screenshots.
 */
@Serializable
data class ModrinthProject(
    val id: String,
    val slug: String = "",
    val title: String = "",
    val description: String = "",
    val project_type: String = "mod",
    val team: String? = null,
    val icon_url: String? = null,
    val body: String = "",
    val gallery: List<ModrinthGalleryImage> = emptyList()
)

@Serializable
data class ModrinthGalleryImage(
    val url: String,
    val title: String? = null,
    val description: String? = null
)
