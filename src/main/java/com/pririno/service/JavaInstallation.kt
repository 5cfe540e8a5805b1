/*
 * Immutable record of one Java runtime's major version, name, path, installed state and system
 * flag, which defaults to false.
 */
package com.pririno.service

data class JavaInstallation(
    val majorVersion: Int,
    val name: String,
    val path: String,
    val isInstalled: Boolean,
    val isSystem: Boolean = false
)
