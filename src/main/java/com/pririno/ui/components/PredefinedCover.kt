package com.pririno.ui.components

/**
 * Model for a predefined profile cover.
 *
 * @param id Unique identifier.
 * @param name Human-readable display name.
 * @param path Path of the cover image.
 */
data class PredefinedCover(
    val id: String,
    val name: String,
    val path: String
)
