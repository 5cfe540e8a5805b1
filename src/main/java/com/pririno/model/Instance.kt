/*
 * Holds one game instance's settings and play statistics as a serializable value; the game version
 * and mod loader are required, and everything else has a default.
 */
package com.pririno.model

import kotlinx.serialization.Serializable

/**
 * If lastPlayed is missing during decoding, its default is evaluated, so it takes the current
 * clock time in milliseconds.
 */
@Serializable
data class Instance(
    val id: String,
    val name: String,
    val gameVersion: String,
    val loader: ModLoader,
    val loaderVersion: String? = null,
    val iconPath: String? = null,
    val coverFrameId: String? = null,
    val isModpack: Boolean = false,
    val totalPlayTimeMinutes: Long = 0,
    val lastPlayed: Long = System.currentTimeMillis()
)
