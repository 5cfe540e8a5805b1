/*
 * Plain result of an update check, where error and manifest default to null when omitted.
 */
package com.pririno.service

data class UpdateCheckResult(
    val hasUpdate: Boolean,
    val latestVersion: String,
    val downloadUrl: String,
    val changelog: String,
    val error: String? = null,
    val manifest: UpdateManifest? = null
)
