/*
 * Models one version's launch data for kotlinx.serialization; every property except id has a
 * default, so decoding input needs only id present.
 */
package com.pririno.service

import kotlinx.serialization.Serializable

/**
 * Both minecraftArguments and arguments default to null, so the model accepts input with either,
 * both or neither.
 */
@Serializable
data class VersionPackage(
    val id: String,
    val inheritsFrom: String? = null,
    val type: String = "release",
    val mainClass: String = "net.minecraft.client.main.Main",
    val downloads: VersionDownloads? = null,
    val libraries: List<LibraryItem> = emptyList(),
    val assetIndex: AssetIndexRef? = null,
    val assets: String? = null,
    val javaVersion: JavaVersionSpec? = null,
    val minecraftArguments: String? = null,
    val arguments: VersionArguments? = null,
    val logging: LoggingSpec? = null
)
