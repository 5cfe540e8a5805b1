/*
 * Describes an available update as serializable data: a required version plus download, changelog,
 * core and library URLs with their SHA-256 hashes.
 */
package com.pririno.service

import kotlinx.serialization.Serializable

/**
 * Only version lacks a default, so input that omits any other key still decodes and takes the
 * default shown.
 */
@Serializable
data class UpdateManifest(
    val version: String,
    val downloadUrl: String = "https://downloads.example/downloads/MeLauncher.jar",
    val changelog: String = "",
    val coreUrl: String = "",
    val coreSha256: String = "",
    val libsUrl: String = "",
    val libsSha256: String = "",
    val libsWindowsUrl: String = "",
    val libsWindowsSha256: String = ""
)
