/*
 * Names the supported mod loaders, each with a display label.
 */
package com.pririno.model

import kotlinx.serialization.Serializable

/**
 * Serialized by constant name, not displayName.
 */
@Serializable
enum class ModLoader(val displayName: String) {
    VANILLA("Vanilla"),
    FABRIC("Fabric"),
    NEOFORGE("NeoForge"),
    FORGE("Forge")
}
